       IDENTIFICATION DIVISION.
       PROGRAM-ID. PAYDEMO.
       AUTHOR. TEST TEAM.
      * Small payroll run used by the tests and the README.
       ENVIRONMENT DIVISION.
       INPUT-OUTPUT SECTION.
       FILE-CONTROL.
           SELECT EMP-FILE ASSIGN TO "EMP.DAT"
               ORGANIZATION IS SEQUENTIAL
               FILE STATUS IS WS-EMP-STATUS.
           SELECT OUT-FILE ASSIGN TO "OUT.DAT".
       DATA DIVISION.
       FILE SECTION.
       FD  EMP-FILE.
       01  EMP-REC.
           05 EMP-NAME        PIC X(30).
           05 EMP-SALARY      PIC S9(7)V99.
       FD  OUT-FILE.
       01  OUT-REC            PIC X(80).
       WORKING-STORAGE SECTION.
       77  WS-COUNT           PIC 9(3) VALUE 0.
       01  WS-EMP-STATUS      PIC XX.
       01  WS-EOF             PIC X VALUE 'N'.
           88 END-OF-FILE     VALUE 'Y'.
       01  WS-TEMP            PIC S9(7)V99.
       01  WS-TOTAL           PIC 9(5).
       01  WS-CODE            PIC 9(3).
       01  WS-LINE            PIC X(80).
       01  WS-TABLE.
           05 WS-ENTRY        PIC X(10) OCCURS 5 TIMES.
       01  WS-I               PIC 9(2) COMP.
       COPY CUSTREC.
       PROCEDURE DIVISION.
       0000-MAIN.
           PERFORM 1000-INIT.
           PERFORM 2000-READ UNTIL WS-EOF = 'Y'.
           PERFORM 3000-CALC THRU 3999-EXIT.
           PERFORM 9000-FINISH.
           STOP RUN.
       1000-INIT.
           OPEN INPUT EMP-FILE OUTPUT OUT-FILE
           PERFORM VARYING WS-I FROM 1 BY 1 UNTIL WS-I > 5
               MOVE SPACES TO WS-ENTRY (WS-I)
           END-PERFORM.
       2000-READ.
           READ EMP-FILE
               AT END
                   MOVE 'Y' TO WS-EOF
               NOT AT END
                   ADD 1 TO WS-COUNT
           END-READ
           IF WS-EMP-STATUS NOT = '00'
               PERFORM 4000-ERROR
           END-IF.
       3000-CALC.
           MOVE EMP-SALARY TO WS-TEMP.
           MOVE WS-TEMP TO WS-TOTAL.
           MOVE EMP-NAME TO WS-CODE.
           COMPUTE WS-TOTAL = WS-TOTAL * 12500.
       3999-EXIT.
           EXIT.
       4000-ERROR.
           DISPLAY 'EMPLOYEE FILE FAILED WITH STATUS ' WS-EMP-STATUS.
       8000-UNUSED.
           MOVE WS-COUNT TO WS-CODE.
       9000-FINISH.
           WRITE OUT-REC FROM WS-LINE
           CLOSE EMP-FILE OUT-FILE.
