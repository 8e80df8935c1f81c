       01  CUST-REC.
           05 CUST-ID         PIC 9(5).
           05 CUST-NAME       PIC X(30).
