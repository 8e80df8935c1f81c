000100 IDENTIFICATION DIVISION.                                         FIXD0001
000200 PROGRAM-ID. FIXDEMO.                                             FIXD0002
000300* A COMMENT IN COLUMN SEVEN: MOVE X TO Y.                         FIXD0003
000400 DATA DIVISION.                                                   FIXD0004
000500 WORKING-STORAGE SECTION.                                         FIXD0005
000600 01  WS-A                PIC 9(4) VALUE 10.                       FIXD0006
000700 01  WS-B                PIC 9(2).                                FIXD0007
000800 PROCEDURE DIVISION.                                              FIXD0008
000900 MAIN-PARA.                                                       FIXD0009
001000     MOVE WS-A TO WS-B.                                           FIXD0010
001100     PERFORM SUB-PARA.                                            FIXD0011
001200     STOP RUN.                                                    FIXD0012
001250
001300 SUB-PARA.                                                        FIXD0013
001400     DISPLAY WS-B.                                                FIXD0014
