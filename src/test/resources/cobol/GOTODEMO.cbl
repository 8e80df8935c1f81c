       IDENTIFICATION DIVISION.
       PROGRAM-ID. GOTODEMO.
       ENVIRONMENT DIVISION.
       INPUT-OUTPUT SECTION.
       FILE-CONTROL.
           SELECT ACCT-FILE ASSIGN TO "ACCT.DAT"
               ORGANIZATION IS INDEXED
               ACCESS MODE IS RANDOM
               RECORD KEY IS ACCT-KEY.
       DATA DIVISION.
       FILE SECTION.
       FD  ACCT-FILE.
       01  ACCT-REC.
           05 ACCT-KEY        PIC 9(6).
       WORKING-STORAGE SECTION.
       01  WS-OPTION          PIC 9.
       PROCEDURE DIVISION.
       100-START.
           ACCEPT WS-OPTION.
           GO TO 200-ADD 300-REMOVE
               DEPENDING ON WS-OPTION.
           GO TO 900-DONE.
       200-ADD.
           IF WS-OPTION = 0
               GO TO 900-DONE
           END-IF.
           GO TO 200-ADD.
       300-REMOVE.
           DELETE ACCT-FILE RECORD
               INVALID KEY
                   DISPLAY 'NO SUCH ACCOUNT'
           END-DELETE.
       900-DONE.
           STOP RUN.
