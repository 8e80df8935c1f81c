/*
 * Cobol85.g4 - COBOL-85 grammar for the garvono code property graph builder.
 *
 * One program unit: IDENTIFICATION, ENVIRONMENT, DATA and PROCEDURE divisions.
 * The environment division and FD/SD headers are parsed loosely (tokens up to
 * the entry's period); data entries and statements are parsed in detail.
 * COPY is recognised but not expanded.
 *
 * Source form: free text, or fixed form with columns 1-6 (and 73+) removed.
 * A line whose first non-blank character is '*' or '/' is a comment, '*>'
 * starts an inline comment. Continuation lines ('-' indicator) are not handled.
 */
grammar Cobol85;

options { caseInsensitive = true; }

@lexer::members {
    // Set after PIC/PICTURE: the next word is a picture string.
    private boolean picNext = false;
    // Set after AUTHOR. etc.: the rest of the line is a comment entry.
    private boolean inEntry = false;

    // Words that end a comment entry when they start the next line.
    private static final java.util.Set<String> ENTRY_END = java.util.Set.of(
        "AUTHOR", "INSTALLATION", "DATE-WRITTEN", "DATE-COMPILED", "SECURITY", "REMARKS",
        "ENVIRONMENT", "DATA", "PROCEDURE", "END", "ID", "IDENTIFICATION", "PROGRAM-ID");

    // Called after a newline: does the next line continue the comment entry?
    private boolean entryContinues() {
        int i = 1, c = _input.LA(i);
        while (c == ' ' || c == '\t') c = _input.LA(++i);
        if (c == CharStream.EOF) return false;
        StringBuilder word = new StringBuilder();
        while (c != CharStream.EOF && " \t\r\n.".indexOf(c) < 0) {
            word.appendCodePoint(c);
            c = _input.LA(++i);
        }
        return !ENTRY_END.contains(word.toString().toUpperCase());
    }
}

// =============================== Program ===================================

programUnit
    : identificationDivision environmentDivision? dataDivision? procedureDivision?
      endProgramStatement? EOF
    ;

endProgramStatement : END PROGRAM programName DOT_FS ;

// ======================= IDENTIFICATION DIVISION ===========================

identificationDivision
    : (IDENTIFICATION | ID) DIVISION DOT_FS programIdParagraph identificationParagraph*
    ;

programIdParagraph
    : PROGRAM_ID DOT_FS? programName (IS? (COMMON | INITIAL) PROGRAM?)? DOT_FS?
    ;

// AUTHOR. INSTALLATION. ...: the keyword token includes its period, the rest is free text
identificationParagraph
    : (AUTHOR | INSTALLATION | DATE_WRITTEN | DATE_COMPILED | SECURITY | REMARKS) COMMENT_ENTRY*
    ;

// ========================= ENVIRONMENT DIVISION ============================

environmentDivision
    : ENVIRONMENT DIVISION DOT_FS (configurationSection | inputOutputSection)*
    ;

configurationSection
    : CONFIGURATION SECTION DOT_FS configurationParagraph*
    ;

configurationParagraph
    : (SOURCE_COMPUTER | OBJECT_COMPUTER | SPECIAL_NAMES) DOT_FS looseEntry*
    ;

inputOutputSection
    : INPUT_OUTPUT SECTION DOT_FS fileControlParagraph? ioControlParagraph?
    ;

fileControlParagraph : FILE_CONTROL DOT_FS (fileControlEntry | copyStatement)* ;

// SELECT file ASSIGN TO ... ORGANIZATION ... ACCESS MODE ... RECORD KEY ... FILE STATUS ...
fileControlEntry : SELECT OPTIONAL? fileName envToken* DOT_FS ;

ioControlParagraph : I_O_CONTROL DOT_FS looseEntry* ;

looseEntry : envToken+ DOT_FS ;

// anything but a period or a word that starts a new entry, paragraph or division
envToken
    : ~( DOT_FS | SELECT | COPY | DIVISION | SECTION | DATA | PROCEDURE
       | CONFIGURATION | INPUT_OUTPUT | FILE_CONTROL | I_O_CONTROL
       | SOURCE_COMPUTER | OBJECT_COMPUTER | SPECIAL_NAMES )
    ;

// ============================ DATA DIVISION ================================

dataDivision
    : DATA DIVISION DOT_FS dataDivisionSection*
    ;

dataDivisionSection
    : fileSection | workingStorageSection | localStorageSection | linkageSection
    ;

fileSection           : FILE SECTION DOT_FS (fileDescriptionEntry | copyStatement)* ;
workingStorageSection : WORKING_STORAGE SECTION DOT_FS dataDescriptionEntry* ;
localStorageSection   : LOCAL_STORAGE SECTION DOT_FS dataDescriptionEntry* ;
linkageSection        : LINKAGE SECTION DOT_FS dataDescriptionEntry* ;

// FD/SD header clauses (BLOCK, RECORD, LABEL, ...) are kept loose
fileDescriptionEntry
    : (FD | SD) fileName (~DOT_FS)* DOT_FS dataDescriptionEntry*
    ;

dataDescriptionEntry
    : dataDescriptionEntryFormat1
    | dataDescriptionEntryFormat2
    | dataDescriptionEntryFormat3
    | copyStatement
    ;

// levels 01-49 and 77; clauses in any order
dataDescriptionEntryFormat1
    : (INTEGERLITERAL | LEVEL_NUMBER_77) (FILLER | dataName)?
      ( dataRedefinesClause
      | dataPictureClause
      | dataUsageClause
      | dataValueClause
      | dataOccursClause
      | dataSignClause
      | dataJustifiedClause
      | dataSynchronizedClause
      | dataBlankWhenZeroClause
      | dataExternalClause
      | dataGlobalClause
      )* DOT_FS
    ;

// level 66
dataDescriptionEntryFormat2
    : LEVEL_NUMBER_66 dataName RENAMES qualifiedDataName ((THROUGH | THRU) qualifiedDataName)? DOT_FS
    ;

// level 88 (FALSE value as an extension)
dataDescriptionEntryFormat3
    : LEVEL_NUMBER_88 conditionName dataValueClause (FALSE IS? literal)? DOT_FS
    ;

dataRedefinesClause     : REDEFINES dataName ;
dataPictureClause       : PIC IS? pictureString ;
pictureString           : PICTURE_STRING ;
dataUsageClause         : (USAGE IS?)? usage ;
dataValueClause         : VALUE (IS | ARE)? dataValueInterval (COMMA? dataValueInterval)* ;
dataValueInterval       : literal ((THROUGH | THRU) literal)? ;
dataSignClause          : (SIGN IS?)? (LEADING | TRAILING) (SEPARATE CHARACTER?)? ;
dataJustifiedClause     : JUSTIFIED RIGHT? ;
dataSynchronizedClause  : SYNCHRONIZED (LEFT | RIGHT)? ;
dataBlankWhenZeroClause : BLANK WHEN? ZERO ;
dataExternalClause      : IS? EXTERNAL ;
dataGlobalClause        : IS? GLOBAL ;

dataOccursClause
    : OCCURS integerLiteral (TO integerLiteral)? TIMES? (DEPENDING ON? qualifiedDataName)?
      ((ASCENDING | DESCENDING) KEY? IS? qualifiedDataName+)*
      (INDEXED BY? indexName+)?
    ;

usage
    : BINARY | COMP | COMP_1 | COMP_2 | COMP_3 | COMP_4 | COMP_5
    | DISPLAY | INDEX | PACKED_DECIMAL | POINTER
    ;

// COPY member [OF library] [REPLACING a BY b ...].
copyStatement
    : COPY copyName ((OF | IN) copyName)? (REPLACING copyReplacing+)? DOT_FS
    ;

copyName      : cobolWord | NONNUMERICLITERAL ;
copyReplacing : copyOperand BY copyOperand COMMA? ;
copyOperand   : pseudoText | identifier | literal ;
pseudoText    : DOUBLE_EQ (~DOUBLE_EQ)* DOUBLE_EQ ;

// ========================== PROCEDURE DIVISION =============================

procedureDivision
    : PROCEDURE DIVISION procedureDivisionUsing? procedureDivisionGiving? DOT_FS
      declaratives? procedureDivisionBody
    ;

procedureDivisionUsing  : USING ((BY? (REFERENCE | VALUE))? identifier COMMA?)+ ;
procedureDivisionGiving : (GIVING | RETURNING) identifier ;

declaratives : DECLARATIVES DOT_FS procedureSection+ END DECLARATIVES DOT_FS ;

procedureDivisionBody : paragraphs procedureSection* ;

procedureSection : sectionName SECTION integerLiteral? DOT_FS paragraphs ;

// sentences before the first paragraph belong to no paragraph
paragraphs : (sentence | copyStatement)* paragraph* ;

paragraph : paragraphName DOT_FS (sentence | copyStatement)* ;

sentence : statement* DOT_FS ;

statement
    : acceptStatement
    | addStatement
    | alterStatement
    | callStatement
    | cancelStatement
    | closeStatement
    | computeStatement
    | continueStatement
    | deleteStatement
    | displayStatement
    | divideStatement
    | evaluateStatement
    | execStatement
    | exitStatement
    | gobackStatement
    | goToStatement
    | ifStatement
    | initializeStatement
    | inspectStatement
    | moveStatement
    | multiplyStatement
    | openStatement
    | performStatement
    | readStatement
    | releaseStatement
    | returnStatement
    | rewriteStatement
    | searchStatement
    | setStatement
    | sortStatement
    | startStatement
    | stopStatement
    | stringStatement
    | subtractStatement
    | unstringStatement
    | useStatement
    | writeStatement
    ;

// ---- conditional phrases (each holds nested statements) ----

onSizeError    : ON? SIZE ERROR statement+ ;
notOnSizeError : NOT ON? SIZE ERROR statement+ ;
onOverflow     : ON? OVERFLOW statement+ ;
notOnOverflow  : NOT ON? OVERFLOW statement+ ;
onException    : ON? EXCEPTION statement+ ;
notOnException : NOT ON? EXCEPTION statement+ ;
invalidKey     : INVALID KEY? statement+ ;
notInvalidKey  : NOT INVALID KEY? statement+ ;
atEnd          : AT? END statement+ ;
notAtEnd       : NOT AT? END statement+ ;
atEndOfPage    : AT? END_OF_PAGE statement+ ;
notAtEndOfPage : NOT AT? END_OF_PAGE statement+ ;

// ---- statements ----

acceptStatement
    : ACCEPT identifier (FROM cobolWord+)? onException? notOnException? END_ACCEPT?
    ;

// sending operands and receiving fields of the arithmetic verbs
arithOperand : (identifier | literal) COMMA? ;
arithResult  : identifier ROUNDED? COMMA? ;

addStatement
    : ADD CORRESPONDING? arithOperand+
      (TO arithResult+ | (TO arithOperand+)? GIVING arithResult+)
      onSizeError? notOnSizeError? END_ADD?
    ;

subtractStatement
    : SUBTRACT CORRESPONDING? arithOperand+ FROM
      (arithResult+ | arithOperand GIVING arithResult+)
      onSizeError? notOnSizeError? END_SUBTRACT?
    ;

multiplyStatement
    : MULTIPLY arithOperand BY (arithResult+ | arithOperand GIVING arithResult+)
      onSizeError? notOnSizeError? END_MULTIPLY?
    ;

divideStatement
    : DIVIDE arithOperand (INTO | BY)
      (arithResult+ | arithOperand GIVING arithResult+ (REMAINDER arithResult)?)
      onSizeError? notOnSizeError? END_DIVIDE?
    ;

computeStatement
    : COMPUTE arithResult+ (EQ_SIGN | EQUAL) arithmeticExpression
      onSizeError? notOnSizeError? END_COMPUTE?
    ;

alterStatement : ALTER (procedureName TO (PROCEED TO)? procedureName COMMA?)+ ;

callStatement
    : CALL (identifier | literal) (USING callArgument+)? ((GIVING | RETURNING) identifier)?
      (onOverflow | onException? notOnException?) END_CALL?
    ;

callArgument : (BY? (REFERENCE | CONTENT | VALUE))? (identifier | literal | OMITTED) COMMA? ;

cancelStatement : CANCEL ((identifier | literal) COMMA?)+ ;

closeStatement : CLOSE closeFile+ ;

closeFile : fileName ((REEL | UNIT) (FOR? REMOVAL)? | WITH? (NO REWIND | LOCK))? COMMA? ;

continueStatement : CONTINUE ;

deleteStatement : DELETE fileName RECORD? invalidKey? notInvalidKey? END_DELETE? ;

displayStatement
    : DISPLAY ((identifier | literal) COMMA?)+ (UPON cobolWord)? (WITH? NO ADVANCING)? END_DISPLAY?
    ;

evaluateStatement
    : EVALUATE evaluateSubject (ALSO evaluateSubject)*
      evaluateWhenPhrase+ evaluateWhenOther? END_EVALUATE?
    ;

evaluateSubject    : TRUE | FALSE | arithmeticExpression | condition ;
evaluateWhenPhrase : evaluateWhen+ statement+ ;
evaluateWhen       : WHEN evaluateObject (ALSO evaluateObject)* ;
evaluateWhenOther  : WHEN OTHER statement+ ;

evaluateObject
    : ANY | TRUE | FALSE
    | NOT? arithmeticExpression ((THROUGH | THRU) arithmeticExpression)?
    | condition
    ;

// embedded EXEC ... END-EXEC block, kept as one token
execStatement : EXEC_BLOCK ;

exitStatement : EXIT (PROGRAM | PERFORM | PARAGRAPH | SECTION)? ;

gobackStatement : GOBACK ;

goToStatement            : GO TO? (goToStatementSimple | goToDependingOnStatement) ;
goToStatementSimple      : procedureName ;
goToDependingOnStatement : procedureName+ DEPENDING ON? identifier ;

ifStatement
    : IF condition THEN? (NEXT SENTENCE | statement+)
      (ELSE (NEXT SENTENCE | statement+))? END_IF?
    ;

initializeStatement : INITIALIZE (identifier COMMA?)+ (REPLACING initializeReplacing+)? ;

initializeReplacing
    : (ALPHABETIC | ALPHANUMERIC | NUMERIC | ALPHANUMERIC_EDITED | NUMERIC_EDITED) DATA? BY
      (identifier | literal)
    ;

inspectStatement
    : INSPECT identifier (inspectTallying inspectReplacing? | inspectReplacing | inspectConverting)
    ;

inspectTallying   : TALLYING (identifier FOR inspectCount+)+ ;
inspectCount      : CHARACTERS inspectRegion* | (ALL | LEADING) (inspectValue inspectRegion*)+ ;
inspectReplacing  : REPLACING inspectReplace+ ;
inspectReplace
    : CHARACTERS BY inspectValue inspectRegion*
    | (ALL | LEADING | FIRST) (inspectValue BY inspectValue inspectRegion*)+
    ;
inspectConverting : CONVERTING inspectValue TO inspectValue inspectRegion* ;
inspectRegion     : (BEFORE | AFTER) INITIAL? inspectValue ;
inspectValue      : identifier | literal ;

moveStatement : MOVE (moveToStatement | moveCorrespondingToStatement) ;

// destinations are direct identifier children
moveToStatement              : moveToSendingArea TO identifier (COMMA? identifier)* ;
moveToSendingArea            : identifier | literal ;
moveCorrespondingToStatement : CORRESPONDING identifier TO identifier (COMMA? identifier)* ;

openStatement : OPEN openPhrase+ ;

openPhrase : (INPUT | OUTPUT | I_O | EXTEND) (fileName (REVERSED | WITH? NO REWIND)? COMMA?)+ ;

performStatement : PERFORM (performInlineStatement | performProcedureStatement) ;

performProcedureStatement : procedureName ((THROUGH | THRU) procedureName)? performType? ;
performInlineStatement    : performType? statement* END_PERFORM ;

performType    : performTimes | performUntil | performVarying ;
performTimes   : (identifier | integerLiteral) TIMES ;
performUntil   : performTestClause? UNTIL condition ;
performVarying : performTestClause? VARYING performVaryingClause (AFTER performVaryingClause)* ;

performVaryingClause
    : identifier FROM (identifier | literal) BY (identifier | literal) UNTIL condition
    ;

performTestClause : WITH? TEST (BEFORE | AFTER) ;

readStatement
    : READ fileName NEXT? RECORD? (INTO identifier)? (KEY IS? qualifiedDataName)?
      invalidKey? notInvalidKey? atEnd? notAtEnd? END_READ?
    ;

releaseStatement : RELEASE recordName (FROM identifier)? ;

returnStatement : RETURN fileName RECORD? (INTO identifier)? atEnd notAtEnd? END_RETURN? ;

rewriteStatement
    : REWRITE recordName (FROM (identifier | literal))? invalidKey? notInvalidKey? END_REWRITE?
    ;

searchStatement
    : SEARCH ALL? qualifiedDataName (VARYING qualifiedDataName)? atEnd? searchWhen+ END_SEARCH?
    ;

searchWhen : WHEN condition (NEXT SENTENCE | statement+) ;

setStatement
    : SET (identifier COMMA?)+
      ( TO (TRUE | FALSE | ON | OFF | identifier | literal)
      | (UP | DOWN) BY (identifier | literal)
      )
    ;

// SORT and MERGE share one rule
sortStatement : (SORT | MERGE) fileName sortKey+ sortInput sortOutput ;
sortKey       : ON? (ASCENDING | DESCENDING) KEY? qualifiedDataName+ ;
sortInput     : INPUT PROCEDURE IS? procedureName ((THROUGH | THRU) procedureName)? | USING fileName+ ;
sortOutput    : OUTPUT PROCEDURE IS? procedureName ((THROUGH | THRU) procedureName)? | GIVING fileName+ ;

startStatement
    : START fileName (KEY relationalOperator qualifiedDataName)?
      invalidKey? notInvalidKey? END_START?
    ;

stopStatement : STOP (RUN | literal) ;

stringStatement
    : STRING stringPhrase+ INTO identifier (WITH? POINTER qualifiedDataName)?
      onOverflow? notOnOverflow? END_STRING?
    ;

stringPhrase : ((identifier | literal) COMMA?)+ DELIMITED BY? (SIZE | identifier | literal) COMMA? ;

unstringStatement
    : UNSTRING identifier
      (DELIMITED BY? ALL? (identifier | literal) (OR ALL? (identifier | literal))*)?
      INTO unstringInto+ (WITH? POINTER qualifiedDataName)? (TALLYING IN? qualifiedDataName)?
      onOverflow? notOnOverflow? END_UNSTRING?
    ;

unstringInto : identifier (DELIMITER IN? identifier)? (COUNT IN? identifier)? COMMA? ;

// declaratives: USE AFTER ERROR PROCEDURE ON file
useStatement
    : USE GLOBAL? AFTER STANDARD? (EXCEPTION | ERROR) PROCEDURE ON?
      (fileName+ | INPUT | OUTPUT | I_O | EXTEND)
    ;

writeStatement
    : WRITE recordName (FROM (identifier | literal))? writeAdvancing?
      atEndOfPage? notAtEndOfPage? invalidKey? notInvalidKey? END_WRITE?
    ;

writeAdvancing : (BEFORE | AFTER) ADVANCING? (PAGE | (identifier | integerLiteral) LINES?) ;

// ============================== Conditions =================================

// AND/OR kept flat; abbreviated forms such as A = 1 OR 2 OR > 9 allowed
condition
    : combinableCondition ((AND | OR) (combinableCondition | abbreviationRest))*
    ;

combinableCondition : NOT? simpleCondition ;

simpleCondition
    : LPAREN condition RPAREN
    | relationCondition
    | classCondition
    | signCondition
    | conditionNameReference
    ;

relationCondition      : arithmeticExpression relationalOperator arithmeticExpression ;
classCondition         : identifier IS? NOT? (NUMERIC | ALPHABETIC | ALPHABETIC_LOWER | ALPHABETIC_UPPER) ;
signCondition          : arithmeticExpression IS? NOT? (POSITIVE | NEGATIVE | ZERO) ;
conditionNameReference : identifier ;
abbreviationRest       : relationalOperator? arithmeticExpression ;

relationalOperator
    : (IS | ARE)?
      ( NOT? (GREATER THAN? | GT_SIGN | LESS THAN? | LT_SIGN | EQUAL TO? | EQ_SIGN)
      | NE_SIGN
      | GREATER THAN? OR EQUAL TO?
      | GE_SIGN
      | LESS THAN? OR EQUAL TO?
      | LE_SIGN
      )
    ;

// ============================== Expressions ================================

arithmeticExpression : multDivs ((PLUS | MINUS) multDivs)* ;
multDivs             : powers ((STAR | SLASH) powers)* ;
powers               : (PLUS | MINUS)? basis (POWER basis)* ;
basis                : LPAREN arithmeticExpression RPAREN | identifier | basicLiteral ;

// =========================== Identifiers, names ============================

identifier
    : qualifiedDataName (subscript | referenceModifier)*
    | functionCall
    ;

qualifiedDataName : dataName ((OF | IN) dataName)* ;
subscript         : LPAREN subscriptItem (COMMA? subscriptItem)* RPAREN ;
subscriptItem     : ALL | arithmeticExpression ;
referenceModifier : LPAREN arithmeticExpression COLON arithmeticExpression? RPAREN ;

functionCall
    : FUNCTION functionName
      (LPAREN arithmeticExpression (COMMA? arithmeticExpression)* RPAREN)? referenceModifier?
    ;

cobolWord     : IDENTIFIER ;
dataName      : cobolWord ;
conditionName : cobolWord ;
indexName     : cobolWord ;
fileName      : cobolWord ;
functionName  : cobolWord ;
recordName    : qualifiedDataName ;
programName   : cobolWord | NONNUMERICLITERAL ;
paragraphName : cobolWord | integerLiteral ;
sectionName   : cobolWord | integerLiteral ;
procedureName : paragraphName ((OF | IN) sectionName)? ;

// ================================ Literals =================================

literal      : basicLiteral | (PLUS | MINUS) numericLiteral ;
basicLiteral : NONNUMERICLITERAL | numericLiteral | figurativeConstant ;

numericLiteral : integerLiteral | DECIMALLITERAL ;

// 66, 77 and 88 have tokens of their own but are plain integers elsewhere
integerLiteral : INTEGERLITERAL | LEVEL_NUMBER_66 | LEVEL_NUMBER_77 | LEVEL_NUMBER_88 ;

figurativeConstant
    : ZERO | SPACE | HIGH_VALUE | LOW_VALUE | QUOTE | NULL
    | ALL (NONNUMERICLITERAL | figurativeConstant)
    ;

// ================================= LEXER ===================================

// ---- hidden: comments, white space, separators ----
COMMENT_LINE   : {_tokenStartCharPositionInLine == 0}? [ \t]* [*/] ~[\r\n]* -> channel(HIDDEN) ;
INLINE_COMMENT : '*>' ~[\r\n]* -> channel(HIDDEN) ;
NEWLINE        : '\r'? '\n' { if (inEntry) inEntry = entryContinues(); } -> channel(HIDDEN) ;
WS             : [ \t\f\r]+ -> channel(HIDDEN) ;
SEMICOLON      : ';' -> channel(HIDDEN) ;

// ---- identification paragraphs: the keyword token includes its period ----
AUTHOR        : 'AUTHOR' [ \t]* '.'        { inEntry = true; } ;
INSTALLATION  : 'INSTALLATION' [ \t]* '.'  { inEntry = true; } ;
DATE_WRITTEN  : 'DATE-WRITTEN' [ \t]* '.'  { inEntry = true; } ;
DATE_COMPILED : 'DATE-COMPILED' [ \t]* '.' { inEntry = true; } ;
SECURITY      : 'SECURITY' [ \t]* '.'      { inEntry = true; } ;
REMARKS       : 'REMARKS' [ \t]* '.'       { inEntry = true; } ;

// free text of a comment entry, one token per line
COMMENT_ENTRY : {inEntry}? ~[ \t\f\r\n] ~[\r\n]* ;

// ---- PIC / PICTURE: the next word other than IS is the picture string ----
PIC : 'PIC' 'TURE'? { picNext = true; } ;

// a '.' or ',' inside the picture belongs to it; a final '.' ends the entry
PICTURE_STRING
    : {picNext}? PIC_CHAR+ ([.,] PIC_CHAR+)* {!getText().equalsIgnoreCase("IS")}? { picNext = false; }
    ;

fragment PIC_CHAR : ~[ \t\f\r\n.,;] ;

EXEC_BLOCK : 'EXEC' [ \t\r\n] .*? 'END-EXEC' ;

// ---- keywords (before IDENTIFIER, so equal-length matches become keywords) ----
ACCEPT : 'ACCEPT'; ADD : 'ADD'; ADVANCING : 'ADVANCING'; AFTER : 'AFTER'; ALL : 'ALL';
ALPHABETIC : 'ALPHABETIC'; ALPHABETIC_LOWER : 'ALPHABETIC-LOWER';
ALPHABETIC_UPPER : 'ALPHABETIC-UPPER'; ALPHANUMERIC : 'ALPHANUMERIC';
ALPHANUMERIC_EDITED : 'ALPHANUMERIC-EDITED'; ALSO : 'ALSO'; ALTER : 'ALTER'; AND : 'AND';
ANY : 'ANY'; ARE : 'ARE'; ASCENDING : 'ASCENDING'; AT : 'AT'; BEFORE : 'BEFORE'; BINARY : 'BINARY';
BLANK : 'BLANK'; BY : 'BY'; CALL : 'CALL'; CANCEL : 'CANCEL'; CHARACTER : 'CHARACTER';
CHARACTERS : 'CHARACTERS'; CLOSE : 'CLOSE'; COMMON : 'COMMON'; COMP : 'COMP' | 'COMPUTATIONAL';
COMPUTE : 'COMPUTE'; COMP_1 : 'COMP-1' | 'COMPUTATIONAL-1'; COMP_2 : 'COMP-2' | 'COMPUTATIONAL-2';
COMP_3 : 'COMP-3' | 'COMPUTATIONAL-3'; COMP_4 : 'COMP-4' | 'COMPUTATIONAL-4';
COMP_5 : 'COMP-5' | 'COMPUTATIONAL-5'; CONFIGURATION : 'CONFIGURATION'; CONTENT : 'CONTENT';
CONTINUE : 'CONTINUE'; CONVERTING : 'CONVERTING'; COPY : 'COPY';
CORRESPONDING : 'CORRESPONDING' | 'CORR'; COUNT : 'COUNT'; DATA : 'DATA';
DECLARATIVES : 'DECLARATIVES'; DELETE : 'DELETE'; DELIMITED : 'DELIMITED'; DELIMITER : 'DELIMITER';
DEPENDING : 'DEPENDING'; DESCENDING : 'DESCENDING'; DISPLAY : 'DISPLAY'; DIVIDE : 'DIVIDE';
DIVISION : 'DIVISION'; DOWN : 'DOWN'; ELSE : 'ELSE'; END : 'END'; END_ACCEPT : 'END-ACCEPT';
END_ADD : 'END-ADD'; END_CALL : 'END-CALL'; END_COMPUTE : 'END-COMPUTE'; END_DELETE : 'END-DELETE';
END_DISPLAY : 'END-DISPLAY'; END_DIVIDE : 'END-DIVIDE'; END_EVALUATE : 'END-EVALUATE';
END_IF : 'END-IF'; END_MULTIPLY : 'END-MULTIPLY'; END_OF_PAGE : 'END-OF-PAGE' | 'EOP';
END_PERFORM : 'END-PERFORM'; END_READ : 'END-READ'; END_RETURN : 'END-RETURN';
END_REWRITE : 'END-REWRITE'; END_SEARCH : 'END-SEARCH'; END_START : 'END-START';
END_STRING : 'END-STRING'; END_SUBTRACT : 'END-SUBTRACT'; END_UNSTRING : 'END-UNSTRING';
END_WRITE : 'END-WRITE'; ENVIRONMENT : 'ENVIRONMENT'; EQUAL : 'EQUAL'; ERROR : 'ERROR';
EVALUATE : 'EVALUATE'; EXCEPTION : 'EXCEPTION'; EXIT : 'EXIT'; EXTEND : 'EXTEND';
EXTERNAL : 'EXTERNAL'; FALSE : 'FALSE'; FD : 'FD'; FILE : 'FILE'; FILE_CONTROL : 'FILE-CONTROL';
FILLER : 'FILLER'; FIRST : 'FIRST'; FOR : 'FOR'; FROM : 'FROM'; FUNCTION : 'FUNCTION';
GIVING : 'GIVING'; GLOBAL : 'GLOBAL'; GO : 'GO'; GOBACK : 'GOBACK'; GREATER : 'GREATER';
HIGH_VALUE : 'HIGH-VALUE' 'S'?; ID : 'ID'; IDENTIFICATION : 'IDENTIFICATION'; IF : 'IF'; IN : 'IN';
INDEX : 'INDEX'; INDEXED : 'INDEXED'; INITIAL : 'INITIAL'; INITIALIZE : 'INITIALIZE';
INPUT : 'INPUT'; INPUT_OUTPUT : 'INPUT-OUTPUT'; INSPECT : 'INSPECT'; INTO : 'INTO';
INVALID : 'INVALID'; IS : 'IS'; I_O : 'I-O'; I_O_CONTROL : 'I-O-CONTROL';
JUSTIFIED : 'JUSTIFIED' | 'JUST'; KEY : 'KEY'; LEADING : 'LEADING'; LEFT : 'LEFT'; LESS : 'LESS';
LINES : 'LINE' 'S'?; LINKAGE : 'LINKAGE'; LOCAL_STORAGE : 'LOCAL-STORAGE'; LOCK : 'LOCK';
LOW_VALUE : 'LOW-VALUE' 'S'?; MERGE : 'MERGE'; MOVE : 'MOVE'; MULTIPLY : 'MULTIPLY';
NEGATIVE : 'NEGATIVE'; NEXT : 'NEXT'; NO : 'NO'; NOT : 'NOT'; NULL : 'NULL' 'S'?;
NUMERIC : 'NUMERIC'; NUMERIC_EDITED : 'NUMERIC-EDITED'; OBJECT_COMPUTER : 'OBJECT-COMPUTER';
OCCURS : 'OCCURS'; OF : 'OF'; OFF : 'OFF'; OMITTED : 'OMITTED'; ON : 'ON'; OPEN : 'OPEN';
OPTIONAL : 'OPTIONAL'; OR : 'OR'; OTHER : 'OTHER'; OUTPUT : 'OUTPUT'; OVERFLOW : 'OVERFLOW';
PACKED_DECIMAL : 'PACKED-DECIMAL'; PAGE : 'PAGE'; PARAGRAPH : 'PARAGRAPH'; PERFORM : 'PERFORM';
POINTER : 'POINTER'; POSITIVE : 'POSITIVE'; PROCEDURE : 'PROCEDURE'; PROCEED : 'PROCEED';
PROGRAM : 'PROGRAM'; PROGRAM_ID : 'PROGRAM-ID'; QUOTE : 'QUOTE' 'S'?; READ : 'READ';
RECORD : 'RECORD'; REDEFINES : 'REDEFINES'; REEL : 'REEL'; REFERENCE : 'REFERENCE';
RELEASE : 'RELEASE'; REMAINDER : 'REMAINDER'; REMOVAL : 'REMOVAL'; RENAMES : 'RENAMES';
REPLACING : 'REPLACING'; RETURN : 'RETURN'; RETURNING : 'RETURNING'; REVERSED : 'REVERSED';
REWIND : 'REWIND'; REWRITE : 'REWRITE'; RIGHT : 'RIGHT'; ROUNDED : 'ROUNDED'; RUN : 'RUN';
SD : 'SD'; SEARCH : 'SEARCH'; SECTION : 'SECTION'; SELECT : 'SELECT'; SENTENCE : 'SENTENCE';
SEPARATE : 'SEPARATE'; SET : 'SET'; SIGN : 'SIGN'; SIZE : 'SIZE'; SORT : 'SORT';
SOURCE_COMPUTER : 'SOURCE-COMPUTER'; SPACE : 'SPACE' 'S'?; SPECIAL_NAMES : 'SPECIAL-NAMES';
STANDARD : 'STANDARD'; START : 'START'; STOP : 'STOP'; STRING : 'STRING'; SUBTRACT : 'SUBTRACT';
SYNCHRONIZED : 'SYNCHRONIZED' | 'SYNC'; TALLYING : 'TALLYING'; TEST : 'TEST'; THAN : 'THAN';
THEN : 'THEN'; THROUGH : 'THROUGH'; THRU : 'THRU'; TIMES : 'TIMES'; TO : 'TO';
TRAILING : 'TRAILING'; TRUE : 'TRUE'; UNIT : 'UNIT'; UNSTRING : 'UNSTRING'; UNTIL : 'UNTIL';
UP : 'UP'; UPON : 'UPON'; USAGE : 'USAGE'; USE : 'USE'; USING : 'USING'; VALUE : 'VALUE' 'S'?;
VARYING : 'VARYING'; WHEN : 'WHEN'; WITH : 'WITH'; WORKING_STORAGE : 'WORKING-STORAGE';
WRITE : 'WRITE'; ZERO : 'ZERO' | 'ZEROS' | 'ZEROES';

// ---- literals and words ----
NONNUMERICLITERAL : [XZN]? ('"' (~["\r\n] | '""')* '"' | '\'' (~['\r\n] | '\'\'')* '\'') ;

LEVEL_NUMBER_66 : '66' ;
LEVEL_NUMBER_77 : '77' ;
LEVEL_NUMBER_88 : '88' ;
INTEGERLITERAL  : [0-9]+ ;
DECIMALLITERAL  : [0-9]* '.' [0-9]+ ;

// user-defined words: letters, digits, inner hyphens (WS-A, 100-START)
IDENTIFIER : [A-Z0-9_]+ ('-'+ [A-Z0-9_]+)* ;

// ---- symbols; a period not inside a number is a separator ----
DOUBLE_EQ : '==' ;  LE_SIGN : '<=' ;  GE_SIGN : '>=' ;  NE_SIGN : '<>' ;
EQ_SIGN   : '=' ;   LT_SIGN : '<' ;   GT_SIGN : '>' ;   POWER   : '**' ;
STAR      : '*' ;   SLASH   : '/' ;   PLUS    : '+' ;   MINUS   : '-' ;
LPAREN    : '(' ;   RPAREN  : ')' ;   COLON   : ':' ;   COMMA   : ',' ;
DOT_FS    : '.' ;
