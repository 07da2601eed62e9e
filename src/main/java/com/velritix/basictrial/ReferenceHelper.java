/*
 * Holds a fixed reference table for a BASIC-like command language and answers keyword questions
 * from it: name=pattern regex strings, a per-word colour, prefix searches and help page names.
 * Each table entry carries a syntax line, a help file and a category character. The three regex
 * builders keep the entries of one category, reduce each to its leading keyword through
 * normalizeKeyword and join those keywords into one alternation. loadColors fills static state
 * shared by the whole class (the keyword map and four colour ints) from a ColorSettings object.
 * getWordColor and the two colour getters read that state, so they return only defaults until
 * loadColors has run. The lookup methods scan the table in stored order and compare lower-cased
 * prefixes against whole entries.
 */
package com.velritix.basictrial;

import com.velritix.basiccore.StringUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Has only static members, so the colours and map set by loadColors are shared by every caller of
 * this class rather than held per instance.
 */
public final class ReferenceHelper
{
   /**
    * Each entry is one string of three tab-separated fields: syntax shown to the user (field 0),
    * help file name (field 1) and a category character (field 2). Besides categories 1 to 3
    * described below, some entries such as Rem, Exit Do, Exit For and On ... Goto use 0. Those
    * enter none of the three regexes, but loadColors still gives them the core colour. Order
    * matters because the prefix lookups return the first match in this order. When two entries
    * reduce to the same keyword, the later one overrides the earlier in keywordColors.
    */
   private static final String[] keywordTable =
   {
      //-------------------------------------------------------------------------------------
      //Index of Commands
      //SYNTAX/PROTOTYPE			HELPFILE					TYPE
      //if TYPE=="1" then COMMAND IS A PREPROCESSOR COMMAND (Core Command color)
      //if TYPE=="2" then COMMAND IS A STATEMENT (Primary Command color)
      //if TYPE=="3" then COMMAND IS A SECONDARY STATEMENT (Secondary Command color)
      //-------------------------------------------------------------------------------------
      "Abs(x)\t" + "basic14206.html\t" + "2",
      "ACos(x)\t" + "basic14206.html\t" + "3",
      "AndroidVersion$()\t" + "basic14300.html\t" + "2",
      "ArcBounded left, top, right, bot, startAngle, sweepAngle {,useCenter, fill}\t" + "basic16320.html\t" + "2",
      "ArcRadius centerX, centerY, radius, startAngle, sweepAngle {,useCenter, fill}\t" + "basic16322.html\t" + "2",
      //array
      "ArrAscii(s$)\t" + "basic14712.html\t" + "2",
      "ArrChr$(d())\t" + "basic14714.html\t" + "2",
      "ArrFormat$(n(), f$)\t" + "basic14308.html\t" + "2",
      "ArrStr$(n())\t" + "basic14706.html\t" + "2",
      "ArrSum(n())\t" + "basic14710.html\t" + "2",
      "ArrVal(s$())\t" + "basic14708.html\t" + "2",
      "ASCII(x$)\t" + "basic14300.html\t" + "2",
      "ASin(x)\t" + "basic14206.html\t" + "2",
      "ATan(x)\t" + "basic14206.html\t" + "2",
      "ATan2(x,y)\t" + "basic14206.html\t" + "2",
      "AxisX min,max{,\"Title\"}\t" + "basic16510.html\t" + "2",
      "AxisY min,max{,\"Title\"}\t" + "basic16510.html\t" + "2",
      "BasicVersion$()\t" + "basic14300.html\t" + "2",
      //bigmath
      "BigAbs$(x$)\t" + "basic28080.html\t" + "3",
      "BigACos$(x$ {, maxDigits})\t" + "basic28350.html\t" + "3",
      "BigAdd$(x$, y$)\t" + "basic28030.html\t" + "3",
      "BigASin$(x$ {, maxDigits})\t" + "basic28340.html\t" + "3",
      "BigATan$(x$ {, maxDigits})\t" + "basic28360.html\t" + "3",
      "BigCeil$(x$)\t" + "basic28420.html\t" + "3",
      "BigCompare(x$, y$)\t" + "basic28170.html\t" + "3",
      "BigCos$(x$ {, maxDigits})\t" + "basic28310.html\t" + "3",
      "BigCot$(x$ {, maxDigits})\t" + "basic28330.html\t" + "3",
      "BigDeg$(x$ {, maxDigits})\t" + "basic28240.html\t" + "3",
      "BigDiv$(x$, y$ {, maxDigits})\t" + "basic28060.html\t" + "3",
      "BigDivRem$(x$, y$ {, maxDigits})\t" + "basic28070.html\t" + "3",
      "BigE$({maxDigits})\t" + "basic28210.html\t" + "3",
      "BigExp$(x$ {, maxDigits})\t" + "basic28260.html\t" + "3",
      "BigFact$(n)\t" + "basic28370.html\t" + "3",
      "BigFixDecimal n{,sn}\t" + "basic28010.html\t" + "3",
      "BigFloor$(x$)\t" + "basic28410.html\t" + "3",
      "BigHypot$(x$, y$ {, maxDigits})\t" + "basic28380.html\t" + "3",
      "BigInt$(x$)\t" + "basic28400.html\t" + "3",
      "BigLn$(x$ {, maxDigits})\t" + "basic28270.html\t" + "3",
      "BigLog$(x$ {, maxDigits})\t" + "basic28270.html\t" + "3",
      "BigLogB$(base$, x$ {, maxDigits})\t" + "basic28280.html\t" + "3",
      "BigMax$(x$, y$)\t" + "basic28100.html\t" + "3",
      "BigMaxDigits n\t" + "basic28390.html\t" + "3",
      "BigMin$(x$, y$)\t" + "basic28090.html\t" + "3",
      "BigMod$(a$, n$)\t" + "basic28440.html\t" + "3",
      "BigMod2Pi$(x$ {, maxDigits})\t" + "basic28230.html\t" + "3",
      "BigModPi$(x$ {, maxDigits})\t" + "basic28220.html\t" + "3",
      "BigMult$(x$, y$)\t" + "basic28050.html\t" + "3",
      "BigPadDigits d\t" + "basic28020.html\t" + "3",
      "BigPi$({maxDigits})\t" + "basic28200.html\t" + "3",
      "BigPointLeft$(x$, n)\t" + "basic28110.html\t" + "3",
      "BigPointRight$(x$, n)\t" + "basic28120.html\t" + "3",
      "BigPow$(x$, n)\t" + "basic28140.html\t" + "3",
      "BigPowXY$(x$, y$ {, maxDigits})\t" + "basic28290.html\t" + "3",
      "BigRad$(x$ {, maxDigits})\t" + "basic28250.html\t" + "3",
      "BigRem$(a$, n$)\t" + "basic28430.html\t" + "3",
      "BigRoot$(n$, x$ {, maxDigits})\t" + "basic28450.html\t" + "3",
      "BigRound$(x$, n)\t" + "basic28130.html\t" + "3",
      "BigSciNot$(x$)\t" + "basic28190.html\t" + "3",
      "BigSign(x$)\t" + "basic28160.html\t" + "3",
      "BigSin$(x$ {, maxDigits})\t" + "basic28300.html\t" + "3",
      "BigSqrt$(x$ {, maxDigits, maxIterations} )\t" + "basic28150.html\t" + "3",
      "BigSub$(x$, y$)\t" + "basic28040.html\t" + "3",
      "BigTan$(x$ {, maxDigits})\t" + "basic28320.html\t" + "3",
      "Bin$(x)\t" + "basic14300.html\t" + "3",
      "BinDec(x$)\t" + "basic14300.html\t" + "3",
      "Bluetooth On|Off\t" + "basic23140.html\t" + "3",
      "BTClose channel\t" + "basic23120.html\t" + "3",
      "BTConnect channel, address$ {,timeout,UUID$}\t" + "basic23030.html\t" + "3",
      "BTDiscoverable seconds\t" + "basic23040.html\t" + "3",
      "BTGetAddress$(channel)\t" + "basic23110.html\t" + "3",
      "BTGetError$(channel)\t" + "basic23070.html\t" + "3",
      "BTGetName$(channel)\t" + "basic23100.html\t" + "3",
      "BTGetPaired$({delimiter$})\t" + "basic23020.html\t" + "3",
      "BTGetSize(channel)\t" + "basic23130.html\t" + "3",
      "BTGetState(channel)\t" + "basic23060.html\t" + "3",
      "BTListen channel {,timeout,UUID$}\t" + "basic23050.html\t" + "3",
      "BTRead channel, data$ {,maxBytes}\t" + "basic23082.html\t" + "3",
      "BTRead$(channel)\t" + "basic23080.html\t" + "3",
      "BTReadln channel, data$\t" + "basic23084.html\t" + "3",
      "BTReadUTF channel, data$\t" + "basic23086.html\t" + "3",
      "BTWrite channel, data$\t" + "basic23090.html\t" + "3",
      "BTWriteln channel, data$\t" + "basic23092.html\t" + "3",
      "BTWriteUTF channel, data$\t" + "basic23094.html\t" + "3",
      "Case expression | Else\t" + "basic14140.html\t" + "1",
      "Ceil(x)\t" + "basic14206.html\t" + "2",
      "ChDir path$\t" + "basic20090.html\t" + "2",
      "Chr$(x)\t" + "basic14300.html\t" + "2",
      "Circle x,y,radius{,fill}\t" + "basic16140.html\t" + "2",
      "Close n\t" + "basic19020.html\t" + "2",
      "CLS\t" + "basic14410.html\t" + "2",
      "Color red,green,blue{,alpha}\t" + "basic16110.html\t" + "2",
      "ColorRGBA red,green,blue{,alpha}\t" + "basic16110.html\t" + "2",
      "Copy srcfile$, destfile$\t" + "basic20050.html\t" + "2",
      "CopyBitmap(bitmap1,{x1,y1,x2,y2})\t" + "basic16260.html\t" + "3",
      "CopySurface({x1,y1,x2,y2})\t" + "basic16250.html\t" + "3",
      "Cos(x)\t" + "basic14206.html\t" + "2",
      "CosH(x)\t" + "basic14206.html\t" + "2",
      "CreateArrayList({copylist})\t" + "basic30010.html\t" + "3",
      "CreateBitmap(width, height)\t" + "basic16210.html\t" + "3",
      "CreateHashTable({copyhash})\t" + "basic30020.html\t" + "3",
      "CreateQueue({copyqueue})\t" + "basic30030.html\t" + "3",
      "CreateSparseArray({copysparse})\t" + "basic30040.html\t" + "3",
      "CreateStack({copystack})\t" + "basic30050.html\t" + "3",
      "CubeRt(x)\t" + "basic14206.html\t" + "3",
      "Delete filename$\t" + "basic20040.html\t" + "2",
      "Deg(Rad)\t" + "basic14206.html\t" + "2",
      "Degree\t" + "basic14212.html\t" + "2",
      "DeviceID$()\t" + "basic14300.html\t" + "3",
      "Dialog Title$, Msg$ {Buttons$(),{c|c$}}\t" + "basic14122.html\t" + "2",
      "Dim X(d,d,d,...) {=1,2,3,4,...}\t" + "basic14502.html\t" + "2",
      "Dir$({path$})\t" + "basic20080.html\t" + "2",
      "Dist(x1,y1,x2,y2)\t" + "basic14206.html\t" + "2",
      "Dist3D(x1,y1,z1,x2,y2,z2)\t" + "basic14206.html\t" + "2",
      "Do {While | Until Condition}\t" + "basic14130.html\t" + "1",
      "DrawBitmap bitmap, cx, cy{, rot, scaleX, scaleY}\t" + "basic16240.html\t" + "2",
      "DrawText text$,x,y,angle{,fill}\t" + "basic16170.html\t" + "2",
      "Edit {prompt$,}x|x$\t" + "basic14600.html\t" + "2",
      "Else\t" + "basic14110.html\t" + "1",
      "ElseIf\t" + "basic14110.html\t" + "1",
      "End\t" + "basic14190.html\t" + "1",
      "End Sub\t" + "basic14150.html\t" + "1",
      "Endif\t" + "basic14110.html\t" + "1",
      "Eof(n)\t" + "basic19050.html\t" + "2",
      "Exit\t" + "basic14192.html\t" + "1",
      "Exit Do\t" + "basic14192.html\t" + "0",
      "Exit For\t" + "basic14192.html\t" + "0",
      "Exp(x)\t" + "basic14206.html\t" + "2",
      "FixDecimal n{,sn}\t" + "basic14208.html\t" + "2",
      "Floor(x)\t" + "basic14206.html\t" + "2",
      "For\t" + "basic14112.html\t" + "1",
      "Format$(n, f$)\t" + "basic14308.html\t" + "2",
      "FormatTime$(ms,format$)\t" + "basic22030.html\t" + "2",
      "FtpChDir session, path$\t" + "basic25560.html\t" + "3",
      "FtpClose session\t" + "basic25520.html\t" + "3",
      "FtpCmd$(session, command$, params$)\t" + "basic25660.html\t" + "3",
      "FtpDelete session, filename$\t" + "basic25640.html\t" + "3",
      "FtpDir$(session, path$)\t" + "basic25580.html\t" + "3",
      "FtpDirFull$(session, path$)\t" + "basic25590.html\t" + "3",
      "FtpGet session, srcFile$, dstFile$\t" + "basic25620.html\t" + "3",
      "FtpGetDir$(session)\t" + "basic25570.html\t" + "3",
      "FtpGetError$(session)\t" + "basic25540.html\t" + "3",
      "FtpGetReply$(session)\t" + "basic25550.html\t" + "3",
      "FtpGetState(session)\t" + "basic25530.html\t" + "3",
      "FtpMkDir session, path$\t" + "basic25600.html\t" + "3",
      "FtpOpen session, url$, port, username$, password$ {,timeout}\t" + "basic25510.html\t" + "3",
      "FtpPut session, srcFile$, dstFile$\t" + "basic25630.html\t" + "3",
      "FtpRename session, oldFile$, newFile$\t" + "basic25650.html\t" + "3",
      "FtpRmDir session, path$\t" + "basic25610.html\t" + "3",
      "Get struct, var {,index | key$}\t" + "basic30000.html\t" + "2",
      "GetAccelerometer()\t" + "basic17110.html\t" + "3",
      "GetAltitude()\t" + "basic18130.html\t" + "3",
      "GetAudioDuration()\t" + "basic24020.html\t" + "3",
      "GetAudioPosition()\t" + "basic24030.html\t" + "3",
      "GetBatteryStatus()\t" + "basic18500.html\t" + "3",
      "GetBatteryLevel()\t" + "basic18500.html\t" + "3",
      "GetBatteryScale()\t" + "basic18500.html\t" + "3",
      "GetBatteryTemp()\t" + "basic18500.html\t" + "3",
      "GetBatteryVolts()\t" + "basic18500.html\t" + "3",
      "GetBearing()\t" + "basic18140.html\t" + "3",
      "GetBitmapHeight(bitmap)\t" + "basic16280.html\t" + "3",
      "GetBitmapPixel(bitmap,x,y)\t" + "basic16290.html\t" + "3",
      "GetBitmapPixelRGBA(bitmap,x,y)\t" + "basic16290.html\t" + "3",
      "GetBitmapWidth(bitmap)\t" + "basic16280.html\t" + "3",
      "GetClipboard$()\t" + "basic14902.html\t" + "3",
      "GetDim(x())\t" + "basic14702.html\t" + "2",
      "GetFileSize(filename$)\t" + "basic20300.html\t" + "2",
      "GetFileTime(filename$)\t" + "basic20310.html\t" + "2",
      "GetFreeMem()\t" + "basic14128.html\t" + "2",
      "GetGpsAccuracy()\t" + "basic18120.html\t" + "3",
      "GetGpsProvider$()\t" + "basic18110.html\t" + "3",
      "GetGpsStatus()\t" + "basic18180.html\t" + "3",
      "GetGpsTime()\t" + "basic18190.html\t" + "3",
      "GetGraphArea()\t" + "basic16540.html\t" + "3",
      "GetGyroscope()\t" + "basic17120.html\t" + "3",
      "GetLatitude()\t" + "basic18150.html\t" + "3",
      "GetLight()\t" + "basic17130.html\t" + "3",
      "GetLongitude()\t" + "basic18160.html\t" + "3",
      "GetMagneticField()\t" + "basic17140.html\t" + "3",
      "GetObjType(struct {,index | key$})\t" + "basic30000.html\t" + "2",
      "GetOrientation()\t" + "basic17150.html\t" + "3",
      "GetPixel(x,y)\t" + "basic16190.html\t" + "2",
      "GetPixelRGBA(x,y)\t" + "basic16190.html\t" + "2",
      "GetPressure()\t" + "basic17160.html\t" + "3",
      "GetProximity()\t" + "basic17170.html\t" + "3",
      "GetSensors()\t" + "basic17100.html\t" + "3",
      "GetSize(struct)\t" + "basic30000.html\t" + "2",
      "GetSpeed()\t" + "basic18170.html\t" + "3",
      "GetTemperature()\t" + "basic17180.html\t" + "3",
      "GetTextHeight(text$)\t" + "basic16300.html\t" + "2",
      "GetTextWidth(text$)\t" + "basic16300.html\t" + "2",
      "GetType(struct {,index | key$})\t" + "basic30000.html\t" + "2",
      "GetVideoDuration()\t" + "basic24520.html\t" + "3",
      "GetVideoPosition()\t" + "basic24530.html\t" + "3",
      "Global a, b$, c(), d$()\t" + "basic14152.html\t" + "1",
      "Goto\t" + "basic14102.html\t" + "1",
      "Gosub\t" + "basic14104.html\t" + "1",
      "GPS On|Off\t" + "basic18100.html\t" + "3",
      "GraphArea left,top,right,bot\t" + "basic16530.html\t" + "2",
      "Graphics On|Off\t" + "basic16100.html\t" + "2",
      "GraphXY x(),y()\t" + "basic16550.html\t" + "2",
      "Grid type {,title$}\t" + "basic16520.html\t" + "2",
      "Hex$(x)\t" + "basic14300.html\t" + "2",
      "HexDec(x$)\t" + "basic14300.html\t" + "2",
      "HideSKB\t" + "basic14600.html\t" + "2",
      "HtmlBrowser On|Off\t" + "basic26510.html\t" + "3",
      "HtmlEscape$(s$)\t" + "basic26560.html\t" + "3",
      "HtmlInput type$, url$, data$\t" + "basic26550.html\t" + "3",
      "HtmlLoadData html$\t" + "basic26520.html\t" + "3",
      "HtmlLoadFile filename$\t" + "basic26530.html\t" + "3",
      "HtmlLoadUrl url$\t" + "basic26540.html\t" + "3",
      "HtmlUnescape$(s$)\t" + "basic26570.html\t" + "3",
      "HttpDownload url$, dstFilename$ {,overwrite}\t" + "basic26030.html\t" + "3",
      "HttpGet url$, response$\t" + "basic26040.html\t" + "3",
      "HttpGetCookie$(url$)\t" + "basic26010.html\t" + "3",
      "HttpGetError$()\t" + "basic26060.html\t" + "3",
      "HttpPost url$, data$, response$\t" + "basic26050.html\t" + "3",
      "HttpSetCookie url$, cookies$\t" + "basic26020.html\t" + "3",
      "Hypot(x,y)\t" + "basic14206.html\t" + "2",
      "If ... Then\t" + "basic14110.html\t" + "1",
      "iif(test ? true : false)\t" + "basic14160.html\t" + "1",
      "iif$(test ? \"true\" : \"false\")\t" + "basic14160.html\t" + "1",
      "Include \"filename\"\t" + "basic14154.html\t" + "1",
      "Input {prompt$,}x|x$\t" + "basic14600.html\t" + "2",
      "InputKey x$\t" + "basic14600.html\t" + "2",
      "InStr(x$,y$,z)\t" + "basic14300.html\t" + "2",
      "Int(x)\t" + "basic14206.html\t" + "2",
      "isBigNumber(n$)\t" + "basic28180.html\t" + "2",
      "isDir(path$)\t" + "basic20020.html\t" + "2",
      "isFile(filename$)\t" + "basic20010.html\t" + "2",
      "isMatCholSPD(chol)\t" + "basic14552.html\t" + "3",
      "isMatLuNonSingular(lu)\t" + "basic14556.html\t" + "3",
      "isMatQRFullRank(qr)\t" + "basic14558.html\t" + "3",
      //validation
      "isNumber(n$)\t" + "basic14206.html\t" + "3",
      //sqlite
      "isSqlAfterLast(cursor)\t" + "basic19700.html\t" + "3",
      "isSqlBeforeFirst(cursor)\t" + "basic19700.html\t" + "3",
      "isSqlColNull(cursor,index)\t" + "basic19700.html\t" + "3",
      "isSqlCursorClosed(cursor)\t" + "basic19700.html\t" + "3",
      "isSqlFirst(cursor)\t" + "basic19700.html\t" + "3",
      "isSqlLast(cursor)\t" + "basic19700.html\t" + "3",
      "isTtsReady()\t" + "basic27010.html\t" + "3",
      "isTtsSpeaking()\t" + "basic27020.html\t" + "3",
      "ItemAdd$(s$,i${,d$})\t" + "basic21090.html\t" + "2",
      "ItemCount(s${,d$})\t" + "basic21010.html\t" + "2",
      "ItemExtract$(s$,n{,d$})\t" + "basic21040.html\t" + "2",
      "ItemInsert$(s$,i$,n{,d$})\t" + "basic21030.html\t" + "2",
      "ItemJoin$(l$(){,d$})\t" + "basic21080.html\t" + "2",
      "ItemLocate(s$,i${,d$})\t" + "basic21020.html\t" + "2",
      "ItemRemove$(s$,n{,d$})\t" + "basic21050.html\t" + "2",
      "ItemReplace$(s$,r$,n{,d$})\t" + "basic21060.html\t" + "2",
      "ItemSplit$(s${,d$})\t" + "basic21070.html\t" + "2",
      "Left$(x$,y)\t" + "basic14300.html\t" + "2",
      "Len(x$)\t" + "basic14300.html\t" + "2",
      "Line sx,sy,ex,ey\t" + "basic16130.html\t" + "2",
      "List L$(),{s$|n}\t" + "basic14120.html\t" + "2",
      "Ln(x)\t" + "basic14206.html\t" + "2",
      "LoadBitmap(filename$)\t" + "basic16220.html\t" + "2",
      "Log(x)\t" + "basic14206.html\t" + "2",
      "Log10(x)\t" + "basic14206.html\t" + "2",
      "Loop {While | Until Condition}\t" + "basic14130.html\t" + "1",
      "Lower$(x$)\t" + "basic14300.html\t" + "2",
      "MatAdd(a(),b())\t" + "basic14550.html\t" + "3",
      "MatChol(a())\t" + "basic14552.html\t" + "3",
      "MatCholSolve(chol, b())\t" + "basic14552.html\t" + "3",
      "MatCholTriFactor(chol)\t" + "basic14552.html\t" + "3",
      "MatCond(a())\t" + "basic14550.html\t" + "3",
      "MatDet(a())\t" + "basic14550.html\t" + "3",
      "MatEig(a())\t" + "basic14554.html\t" + "3",
      "MatEigBlockDiagonal(eig)\t" + "basic14554.html\t" + "3",
      "MatEigImaginary(eig)\t" + "basic14554.html\t" + "3",
      "MatEigReal(eig)\t" + "basic14554.html\t" + "3",
      "MatEigVector(eig)\t" + "basic14554.html\t" + "3",
      "MatIdentity(rows, cols)\t" + "basic14550.html\t" + "3",
      "MatInverse(a())\t" + "basic14550.html\t" + "3",
      "MatLU(a())\t" + "basic14556.html\t" + "3",
      "MatLUDet(lu)\t" + "basic14556.html\t" + "3",
      "MatLULowerTriFactor(lu)\t" + "basic14556.html\t" + "3",
      "MatLUPivot(lu)\t" + "basic14556.html\t" + "3",
      "MatLUSolve(lu, b())\t" + "basic14556.html\t" + "3",
      "MatLUUpperTriFactor(lu)\t" + "basic14556.html\t" + "3",
      "MatMult(a(),b())\t" + "basic14550.html\t" + "3",
      "MatNorm1(a())\t" + "basic14550.html\t" + "3",
      "MatNorm2(a())\t" + "basic14550.html\t" + "3",
      "MatNormF(a())\t" + "basic14550.html\t" + "3",
      "MatNormInf(a())\t" + "basic14550.html\t" + "3",
      "MatQR(a())\t" + "basic14558.html\t" + "3",
      "MatQRHouseHolderVectors(qr)\t" + "basic14558.html\t" + "3",
      "MatQROrthogonalFactor(qr)\t" + "basic14558.html\t" + "3",
      "MatQRSolve(qr,b())\t" + "basic14558.html\t" + "3",
      "MatQRTriFactor(qr)\t" + "basic14558.html\t" + "3",
      "MatRandom(rows, cols)\t" + "basic14550.html\t" + "3",
      "MatRank(a())\t" + "basic14550.html\t" + "3",
      "MatSolve(a(),b())\t" + "basic14550.html\t" + "3",
      "MatSolveTranspose(a())\t" + "basic14550.html\t" + "3",
      "MatSub(a(),b())\t" + "basic14550.html\t" + "3",
      "MatSVD(a())\t" + "basic14560.html\t" + "3",
      "MatSVDCond(svd)\t" + "basic14560.html\t" + "3",
      "MatSVDLeftSingular(svd)\t" + "basic14560.html\t" + "3",
      "MatSVDNorm2(svd)\t" + "basic14560.html\t" + "3",
      "MatSVDRank(svd)\t" + "basic14560.html\t" + "3",
      "MatSVDRightSingular(svd)\t" + "basic14560.html\t" + "3",
      "MatSVDSingularDiagonal(svd)\t" + "basic14560.html\t" + "3",
      "MatSVDSingularValues(svd)\t" + "basic14560.html\t" + "3",
      "MatTrace(a())\t" + "basic14550.html\t" + "3",
      "MatTranspose(a())\t" + "basic14550.html\t" + "3",
      "MatUMinus(a())\t" + "basic14550.html\t" + "3",
      "Max(x,y)\t" + "basic14206.html\t" + "2",
      "Mid$(x$,y{,z})\t" + "basic14300.html\t" + "2",
      "Min(x,y)\t" + "basic14206.html\t" + "2",
      "MkDir path$\t" + "basic20060.html\t" + "2",
      "NetGetIP$()\t" + "basic25020.html\t" + "3",
      "NetPing(url$)\t" + "basic25030.html\t" + "3",
      "Next {index}\t" + "basic14112.html\t" + "1",
      "Oct$(x)\t" + "basic14300.html\t" + "2",
      "OctDec(x$)\t" + "basic14300.html\t" + "2",
      "On ... Gosub\t" + "basic14108.html\t" + "1",
      "On ... Goto\t" + "basic14106.html\t" + "0",
      "Open n, filename$, mode$\t" + "basic19010.html\t" + "2",
      "Orientation mode\t" + "basic14412.html\t" + "2",
      "Oval left,top,right,bot{,fill}\t" + "basic16150.html\t" + "2",
      "PadDigits {MinWidth}\t" + "basic14220.html\t" + "2",
      "Parse$(e$)\t" + "basic14300.html\t" + "2",
      "ParseTime(time$)\t" + "basic22020.html\t" + "2",
      "Partial\t" + "basic14904.html\t" + "1",
      "PauseAudio channel\t" + "basic24050.html\t" + "3",
      "PauseVideo\t" + "basic24550.html\t" + "3",
      "PlayAudio channel, filename${,startPaused, leftVolume, rightVolume}\t" + "basic24010.html\t" + "3",
      "PlayYouTube id$\t" + "basic27500.html\t" + "3",
      "PlayVideo filename${,StartPaused}\t" + "basic24510.html\t" + "3",
      "Point x,y\t" + "basic16120.html\t" + "2",
      "Poly x(), y(), offsetX, offsetY {,fill, scaleX, scaleY, degRot, pivotX, pivotY}\t" + "basic16330.html\t" + "2",
      "Popup Msg$ {,Time}\t" + "basic14124.html\t" + "2",
      "Pow(x,y)\t" + "basic14206.html\t" + "2",
      "Print x|x${,|;}\t" + "basic14600.html\t" + "2",
      "Progress {ON}|{OFF}|{0.0...1.0}\t" + "basic14116.html\t" + "2",
      "Put struct, var {,index | key$}\t" + "basic30000.html\t" + "2",
      "Rad(Deg)\t" + "basic14206.html\t" + "2",
      "Radian\t" + "basic14214.html\t" + "2",
      "Read n, s$ {,maxBytes}\t" + "basic19100.html\t" + "2",
      "ReadFileA n, s$()\t" + "basic19080.html\t" + "2",
      "ReadFileI n, s$ {,d$}\t" + "basic19060.html\t" + "2",
      "Readln n, s$\t" + "basic19030.html\t" + "2",
      "Rect left,top,right,bot{,fill}\t" + "basic16160.html\t" + "2",
      "ReDim X(d,d,d,...)\t" + "basic14504.html\t" + "2",
      "Rem\t" + "basic12120.html\t" + "0",
      "Remove struct, var {,index | key$}\t" + "basic30000.html\t" + "2",
      "Rename oldfile$, newfile$\t" + "basic20030.html\t" + "2",
      "RegexReplace$(x$,y$,z$)\t" + "basic14306.html\t" + "2",
      "Replace$(x$,y$,z$)\t" + "basic14300.html\t" + "2",
      "ResumeAudio channel\t" + "basic24060.html\t" + "3",
      "ResumeVideo\t" + "basic24560.html\t" + "3",
      "Return\t" + "basic14104.html\t" + "1",
      "Right$(x$,y)\t" + "basic14300.html\t" + "2",
      "RmDir path$\t" + "basic20070.html\t" + "2",
      "Rnd(x)\t" + "basic14206.html\t" + "2",
      "RootDir On|Off\t" + "basic20100.html\t" + "2",
      "Round(x)\t" + "basic14206.html\t" + "2",
      "Rounding On|Off\t" + "basic14210.html\t" + "2",
      "Run program$\t" + "basic14920.html\t" + "2",
      "SaveBitmap bitmap, filename$\t" + "basic16230.html\t" + "2",
      "ScanBarcode mode$, format$, contents$\t" + "basic27200.html\t" + "3",
      "SciNot$(x)\t" + "basic14206.html\t" + "2",
      "ScreenX()\t" + "basic14206.html\t" + "2",
      "ScreenY()\t" + "basic14206.html\t" + "2",
      "Select {Case} expression\t" + "basic14140.html\t" + "1",
      "SendEmail addr$, cc$, bcc$, subject$, body$, attachments$\t" + "basic27400.html\t" + "3",
      "SendEmailAuto user$, password$, from$, toAddr$, subject$, body$, attachments$, result\t" + "basic27410.html\t" + "3",
      "Sensors On|Off\t" + "basic17050.html\t" + "3",
      "SetAudioPosition channel, pos\t" + "basic24040.html\t" + "3",
      "SetAudioVolume channel, leftVolume, rightVolume\t" + "basic24080.html\t" + "3",
      "SetClipboard t$\t" + "basic14902.html\t" + "2",
      "SetDrawingSurface bitmap | Off\t" + "basic16270.html\t" + "2",
      "SetFileTime(filename$, msTime)\t" + "basic20320.html\t" + "2",
      "SetScale Xsize, Ysize\t" + "basic16102.html\t" + "2",
      "SetVideoPosition Pos\t" + "basic24540.html\t" + "3",
      "Shell cmds$ {,stdout$,stderr$}\t" + "basic14910.html\t" + "2",
      "Sign(x)\t" + "basic14206.html\t" + "2",
      "Sin(x)\t" + "basic14206.html\t" + "2",
      "SinH(x)\t" + "basic14206.html\t" + "2",
      "Sort(x())\t" + "basic14704.html\t" + "2",
      "Sort$(x$())\t" + "basic14704.html\t" + "2",
      "SqlAddTable n, table$, col1$ {, col2$, ...}\t" + "basic19530.html\t" + "3",
      "SqlAddTableA n, table$, cols$()\t" + "basic19530.html\t" + "3",
      "SqlAddTableI n, table$, cols$ {,d$}\t" + "basic19530.html\t" + "3",
      "SqlClose n\t" + "basic19520.html\t" + "3",
      "SqlCursor()\t" + "basic19710.html\t" + "3",
      "SqlDelete n, table$, where$\t" + "basic19570.html\t" + "3",
      "SqlDelTable n, table$\t" + "basic19540.html\t" + "3",
      "SqlExec n, command$\t" + "basic19580.html\t" + "3",
      "SqlFirst(cursor)\t" + "basic19700.html\t" + "3",
      "SqlInsert n, table$, col1$, val11$ {, col2$, val2$...}\t" + "basic19550.html\t" + "3",
      "SqlInsertA n, table$, columns$(), values$()\t" + "basic19550.html\t" + "3",
      "SqlInsertI n, table$, ItemizedCols$, ItemizedVals$ {,delimiter$}\t" + "basic19550.html\t" + "3",
      "SqlGetColCount(cursor)\t" + "basic19700.html\t" + "3",
      "SqlGetColIndex(cursor,name$)\t" + "basic19700.html\t" + "3",
      "SqlGetColName$(cursor,index)\t" + "basic19700.html\t" + "3",
      "SqlGetColNames$(cursor)\t" + "basic19700.html\t" + "3",
      "SqlGetDouble(cursor,index)\t" + "basic19700.html\t" + "3",
      "SqlGetFloat(cursor,index)\t" + "basic19700.html\t" + "3",
      "SqlGetInt(cursor,index)\t" + "basic19700.html\t" + "3",
      "SqlGetLong(cursor,index)\t" + "basic19700.html\t" + "3",
      "SqlGetRecCount(cursor)\t" + "basic19700.html\t" + "3",
      "SqlGetShort(cursor,index)\t" + "basic19700.html\t" + "3",
      "SqlGetString$(cursor,index)\t" + "basic19700.html\t" + "3",
      "SqlGetTableNames$(n)\t" + "basic19590.html\t" + "3",
      "SqlLast(cursor)\t" + "basic19700.html\t" + "3",
      "SqlMove(cursor,offset)\t" + "basic19700.html\t" + "3",
      "SqlNext(cursor)\t" + "basic19700.html\t" + "3",
      "SqlOpen n, filename$\t" + "basic19510.html\t" + "3",
      "SqlPos(cursor,row)\t" + "basic19700.html\t" + "3",
      "SqlPrev(cursor)\t" + "basic19700.html\t" + "3",
      "SqlQuery(n, table$, where$, order$, Col1$, Col2$, ...)\t" + "basic19730.html\t" + "3",
      "SqlQueryA(n, table$, where$, order$, columns$())\t" + "basic19730.html\t" + "3",
      "SqlQueryI(n, table$, where$, order$, columns$, {delimiter$})\t" + "basic19730.html\t" + "3",
      "SqlQueryRaw(n, query$)\t" + "basic19740.html\t" + "3",
      "SqlUpdate n, table$, where$, col1$, val11$ {, col2$, val2$...}\t" + "basic19560.html\t" + "3",
      "SqlUpdateA n, table$, where$, columns$(), values$()\t" + "basic19560.html\t" + "3",
      "SqlUpdateI n, table$, where$, ItemizedCols$, ItemizedVals$ {,delimiter$}\t" + "basic19560.html\t" + "3",
      "String$(x$,y)\t" + "basic14300.html\t" + "2",
      "StopAudio channel\t" + "basic24070.html\t" + "3",
      "StopVideo\t" + "basic24570.html\t" + "3",
      "Str$(x)\t" + "basic14300.html\t" + "2",
      "StrokeWidth n\t" + "basic16310.html\t" + "2",
      "STTInput {prompt$,}x$\t" + "basic27600.html\t" + "2",
      "Sqrt(x)\t" + "basic14206.html\t" + "2",
      "Sub\t" + "basic14150.html\t" + "1",
      "TakePhoto filename$\t" + "basic27300.html\t" + "3",
      "TakePhotoAuto filename${,flashmode, quality, photoDelay}\t" + "basic27310.html\t" + "3",
      "Tan(x)\t" + "basic14206.html\t" + "2",
      "TcpClose connection\t" + "basic25220.html\t" + "3",
      "TCPGetAddr$(connection)\t" + "basic25250.html\t" + "3",
      "TcpGetError$(connection)\t" + "basic25240.html\t" + "3",
      "TcpGetSize(connection)\t" + "basic25260.html\t" + "3",
      "TcpGetState(connection)\t" + "basic25230.html\t" + "3",
      "TcpOpen connection, address$, port, mode$ {,timeout{,rwtimeout}}\t" + "basic25210.html\t" + "3",
      "TcpRead connection, data$ {,maxBytes}\t" + "basic25270.html\t" + "3",
      "TcpReadln connection, data$\t" + "basic25280.html\t" + "3",
      "TcpReadUTF connection, data$\t" + "basic25290.html\t" + "3",
      "TcpWrite connection, data$\t" + "basic25300.html\t" + "3",
      "TcpWriteln connection, data$\t" + "basic25310.html\t" + "3",
      "TcpWriteUTF connection, data$\t" + "basic25320.html\t" + "3",
      "TextAlign x\t" + "basic14414.html\t" + "2",
      "TextColor r,g,b{,alpha}\t" + "basic14416.html\t" + "2",
      "TextColorA r,g,b{,alpha}\t" + "basic14418.html\t" + "2",
      "TextColorARGBA r,g,b{,alpha}\t" + "basic14422.html\t" + "2",
      "TextColorRGBA r,g,b{,alpha}\t" + "basic14420.html\t" + "2",
      "TextMono On|Off\t" + "basic14426.html\t" + "2",
      "TextSize x\t" + "basic14424.html\t" + "2",
      "TextWrap On|Off\t" + "basic14428.html\t" + "2",
      "Then\t" + "basic14110.html\t" + "1",
      "Time()\t" + "basic22010.html\t" + "2",
      "Touch x,y {,delay}\t" + "basic14118.html\t" + "2",
      "TouchEvent action,index,x,y {,delay}\t" + "basic14119.html\t" + "2",
      "Triangle x1,y1,x2,y2,x3,y3{,fill}\t" + "basic16180.html\t" + "2",
      "Trim$(x$)\t" + "basic14300.html\t" + "2",
      "TrimLeft$(x$)\t" + "basic14300.html\t" + "2",
      "TrimRight$(x$)\t" + "basic14300.html\t" + "2",
      "TtsSetLanguage(language$)\t" + "basic27040.html\t" + "3",
      "TtsSpeak text$\t" + "basic27030.html\t" + "3",
      "Until\t" + "basic14130.html\t" + "1",
      "Unzip zipFile$ {, path$ }\t" + "basic20220.html\t" + "2",
      "Upper$(x$)\t" + "basic14300.html\t" + "2",
      "UsbClose connection\t" + "basic29070.html\t" + "3",
      "UsbGetCD(connection)\t" + "basic29170.html\t" + "3",
      "UsbGetCTS(connection)\t" + "basic29170.html\t" + "3",
      "UsbGetDevices$()\t" + "basic29010.html\t" + "3",
      "UsbGetDriverName$(device$)\t" + "basic29050.html\t" + "3",
      "UsbGetDSR(connection)\t" + "basic29170.html\t" + "3",
      "UsbGetDTR(connection)\t" + "basic29170.html\t" + "3",
      "UsbGetError$(connection)\t" + "basic29090.html\t" + "3",
      "UsbGetFirstDevice$()\t" + "basic29020.html\t" + "3",
      "UsbGetProductID(device$)\t" + "basic29040.html\t" + "3",
      "UsbGetRI(connection)\t" + "basic29170.html\t" + "3",
      "UsbGetRTS(connection)\t" + "basic29170.html\t" + "3",
      "UsbGetSize(connection)\t" + "basic29160.html\t" + "3",
      "UsbGetState(connection)\t" + "basic29080.html\t" + "3",
      "UsbGetVendorID(device$)\t" + "basic29030.html\t" + "3",
      "UsbOpen connection,device$,baud,dataBits,stopBits,parity{,rwtimeout}\t" + "basic29060.html\t" + "3",
      "UsbRead connection, data$ {,maxBytes}\t" + "basic29100.html\t" + "3",
      "UsbReadln connection, data$\t" + "basic29110.html\t" + "3",
      "UsbReadUTF connection, data$\t" + "basic29120.html\t" + "3",
      "UsbSetDTR connection, state\t" + "basic29170.html\t" + "3",
      "UsbSetRTS connection, state\t" + "basic29170.html\t" + "3",
      "UsbWrite connection, data$\t" + "basic29130.html\t" + "3",
      "UsbWriteln connection, data$\t" + "basic29140.html\t" + "3",
      "UsbWriteUTF connection, data$\t" + "basic29150.html\t" + "3",
      "Val(x$)\t" + "basic14300.html\t" + "2",
      "ValLen(x)\t" + "basic14300.html\t" + "2",
      "Vibrate ms\t" + "basic14126.html\t" + "2",
      "Wait {delay}|{text}|{b$(),a|a$}\t" + "basic14114.html\t" + "2",
      "WakeLock On|Off\t" + "basic14904.html\t" + "2",
      "While\t" + "basic14130.html\t" + "1",
      "Write n, s$\t" + "basic19110.html\t" + "2",
      "WriteFileA n, s$()\t" + "basic19090.html\t" + "2",
      "WriteFileI n, s$ {,d$}\t" + "basic19070.html\t" + "2",
      "Writeln n, s$\t" + "basic19040.html\t" + "2",
      "Zip zipFile$, fileList$()\t" + "basic20210.html\t" + "2",
      "ZipDir$(zipFile$)\t" + "basic20200.html\t" + "2"
   };
   /**
    * Maps each keyword reduced by normalizeKeyword to its colour value. It stays null until
    * loadColors runs, and getWordColor tests that null before any lookup.
    */
   private static HashMap<String,Integer> keywordColors;
   /**
    * Assigned only in loadColors. As static ints they read 0 before that call, which is the value
    * getWordColor and the getters hand out until then.
    */
   private static int commentColor, quotedStringColor, coreCommandColor, userDefinedColor;

   /**
    * Builds the pattern for category 1 entries and appends to and step, which no table entry
    * supplies. Repeated keywords, for example End and End Sub or Else listed twice, enter the
    * alternation more than once, which does not change what it matches.
    */
   public static String getPreprocessorRegex()
   {
      int i;
      // Starts empty and grows through StringUtils.addItem with '|' as the separator, so each
      // keyword becomes one alternative inside the regex group.
      String r = "";
      for (i = 0;i < keywordTable.length;i++)
      {
         // Field 2 is compared as a whole string, so only an exact "1" selects an entry. Only the
         // reduced leading word of field 0 is added, not the parameter list or the help file name.
         if (StringUtils.getField(keywordTable[i], 2, '\t').equals("1"))
            r = StringUtils.addItem(r, normalizeKeyword(StringUtils.getField(keywordTable[i], 0, '\t')), '|');
      }
      // Added after the table scan, so these two words sit at the end of the alternation and are
      // matched with the same case-insensitive, whole-word rules as the table keywords.
      r = StringUtils.addItem(r, "to", '|');
      r = StringUtils.addItem(r, "step", '|');
      // The result is a "name=pattern" string. (?i) makes matching case-insensitive. The \b before
      // and the (?!\w) after keep a keyword from matching inside a longer word, so "for" does not
      // colour the start of "format"; a keyword's '$' is escaped so it matches the character.
      return "preprocessor=(?i)\\b(" + r.replace("$", "\\$") + ")(?!\\w)";
   }

   /**
    * Returns the value read from the "Comment Color" setting by the latest loadColors call, or 0
    * if loadColors has not run.
    */
   public static int getCommentColor()
   {
      return commentColor;
   }

   /**
    * Returns the value read from the "Quoted String" setting by the latest loadColors call, or 0
    * if it has not run.
    */
   public static int getQuotedStringColor()
   {
      return quotedStringColor;
   }

   /**
    * Resolves the colour of one word from the shared state. Before loadColors runs it returns
    * userDefinedColor at once without touching word, so a null word throws only after colours are
    * loaded, at the first equalsIgnoreCase call.
    */
   public static int getWordColor(String word)
   {
      if (keywordColors == null)
         return userDefinedColor;
      // operator-like words get the core command color
      if (word.equalsIgnoreCase("to") ||
            word.equalsIgnoreCase("and") ||
            word.equalsIgnoreCase("or") ||
            word.equalsIgnoreCase("step") ||
            word.equalsIgnoreCase("off") ||
            word.equalsIgnoreCase("e") ||
            word.equalsIgnoreCase("pi"))
         return coreCommandColor;
      Integer colorInt = keywordColors.get(word.toLowerCase(Locale.US));
      // Any word absent from the table, such as a user's variable or label name, gets the
      // user-defined colour.
      if (colorInt == null)
         return userDefinedColor;
      // Unboxes the stored value, which is one of the three category colours chosen in loadColors.
      return colorInt.intValue();
   }

   //====================================================================
   // This routine finds the first Command Name (Statement) in the command table 
   // that begins with the commandName which is passed as an argument
   //
   public static String findCommandName(String commandName)
   {
      // Stays empty unless a match is found, so a prefix that matches no entry yields "" rather
      // than null.
      String commandNameInTable = "";
      String longCommandNameText = "";
      // Lower-casing both sides with Locale.US makes the match case-insensitive, so "GO" and "go"
      // give the same result. A null commandName throws here.
      commandName = commandName.toLowerCase(Locale.US);
      // Scans in stored order, which is mostly but not strictly alphabetical. For example
      // GetBatteryStatus precedes GetBatteryLevel, so the prefix "getbattery" returns
      // GetBatteryStatus().
      for (int i = 0;i < keywordTable.length;i++)
      {
         longCommandNameText = keywordTable[i].toLowerCase(Locale.US);
         // The test runs against the whole entry, tabs and help file included, and an empty
         // commandName matches the first entry, Abs(x). Example: "go" skips Global (it begins with
         // gl) and stops at Goto, which comes before Gosub, so the result is "Goto".
         if (longCommandNameText.startsWith(commandName))
         {
            // Returns field 0 in its stored case with its parameter list. For the prefix "ar" the
            // scan passes Abs, ACos and AndroidVersion and returns the full ArcBounded syntax
            // line.
            commandNameInTable = StringUtils.getField(keywordTable[i], 0, '\t');
            return commandNameInTable;

         }

      }
      // Reached only when no entry starts with commandName, and returns the empty string set
      // above.
      return commandNameInTable;
   }

   //====================================================================
   // This returns the default help page.
   //
   public static String getDefaultHelpPage()
   {
      // The same page name appears again in getHelpPage, which returns it for an empty command
      // name.
      return("basic90000.html");
   }

   //====================================================================
   // This returns an array of command names that begin with 
   // the input prefix string, or null if none match.  If the input
   // string is empty, then returns an array of ALL command names
   //
   public static String[] findCommandsByPrefix(String prefix)
   {
      // Stays null when nothing matches, so callers must check for null. An empty prefix never
      // gives null but an array with one name per table entry.
      String[] commandAll = null;
      // A null prefix throws on this length call rather than being treated as empty.
      if (prefix.length() > 0)
      {
         prefix = prefix.toLowerCase(Locale.US);
         //count the matching commands
         int findCount = 0;
         // The first pass only counts matches, so the result array can be allocated at its exact
         // size instead of growing a list.
         for (int i = 0;i < keywordTable.length;i++)
         {
            String longCommandNameText = keywordTable[i].toLowerCase(Locale.US);
            if (longCommandNameText.startsWith(prefix))
            {
               findCount = findCount + 1;
            }
         }
         // The count cannot be negative, so this branch is the no-match case and returns null.
         if (findCount <= 0)
         {
            return commandAll;
         }
         else
            commandAll = new String[findCount];

         int j = 0;
         // The second pass must use the same test as the first: a looser test would write past the
         // array end, and a stricter one would leave null slots. Example: "tcp" counts 12 entries,
         // TcpClose through TcpWriteUTF, and includes TCPGetAddr$ because both sides are
         // lower-cased; the names come back in table order.
         for (int i = 0;i < keywordTable.length;i++)
         {
            String longCommandNameText = keywordTable[i].toLowerCase(Locale.US);
            if (longCommandNameText.startsWith(prefix))
            {
               // Stores field 0 unchanged, so callers get the full syntax line, not the reduced
               // keyword; j marks the next free slot and ends equal to findCount.
               commandAll[j] = StringUtils.getField(keywordTable[i], 0, '\t');
               j = j + 1;
            }
         }
      }
      else
      {
         // Empty prefix: copies field 0 of every entry in table order with no filtering, so the
         // array length equals keywordTable.length.
         commandAll = new String[keywordTable.length];
         for (int i = 0;i < keywordTable.length;i++)
         {
            commandAll[i] = StringUtils.getField(keywordTable[i], 0, '\t');
         }


      }
      // Reached with a filled array from either branch; the no-match null leaves earlier.
      return commandAll;
   }

   // Returns the lower-cased leading word of a syntax entry, keeping a trailing '$'.
   public static String normalizeKeyword(String kwd)
   {
      // Scans for the first character that BasicUtil.isWordChar rejects and cuts there. For "Exit
      // Do" the space ends the word, giving "exit"; a string with no rejected character, such as
      // "CLS", comes back whole as "cls". An empty input returns an empty string.
      int length = kwd.length();
      for (int i = 0;i < length;i++)
      {
         char c = kwd.charAt(i);
         if (!BasicUtil.isWordChar(c))
         {
            // Moving i past a '$' makes the substring include it, while any other stop character
            // is left out. Example: for "Left$(x$,y)" with the scan stopping at the '$' at index
            // 4, i becomes 5 and the result is "left$".
            i = (c == '$'? i + 1: i);
            // Lower-cased with Locale.US so the result equals the keys that getWordColor looks up
            // after lower-casing its word the same way.
            return kwd.substring(0, i).toLowerCase(Locale.US);
         }
      }
      return kwd.toLowerCase(Locale.US);
   }

   /**
    * Same construction as getPreprocessorRegex, but for category 2 entries, under the name
    * statement, and with no words appended after the scan.
    */
   public static String getStatementRegex()
   {
      int i;
      String r = "";
      for (i = 0;i < keywordTable.length;i++)
      {
         // Only an exact "2" in field 2 selects an entry; categories 0, 1 and 3 go to other
         // builders or none.
         if (StringUtils.getField(keywordTable[i], 2, '\t').equals("2"))
            r = StringUtils.addItem(r, normalizeKeyword(StringUtils.getField(keywordTable[i], 0, '\t')), '|');
      }
      // The '$' escape matters most here because many category 2 keywords end in '$'. Unescaped,
      // the character would act as an end-of-input anchor instead of matching a literal dollar
      // sign.
      return "statement=(?i)\\b(" + r.replace("$", "\\$") + ")(?!\\w)";
   }

   //====================================================================
   // This routine associates an appropriate helpPage with
   // the passed in command name.
   //
   public static String getHelpPage(String commandName)
   {
      // Stays empty when a non-empty name matches no entry, so only the empty name gets the
      // default page.
      String helpPage = "";
      String longCommandNameText = "";
      // An empty name takes the else branch to the default page. Without that branch it would
      // match every entry, since each starts with "", and return the first entry's page.
      if (commandName.length() > 0)
      {
         commandName = commandName.toLowerCase(Locale.US);
         for (int i = 0;i < keywordTable.length;i++)
         {
            longCommandNameText = keywordTable[i].toLowerCase(Locale.US);
            // The first match in table order wins, tested against the whole lower-cased entry.
            // Example: "sqlget" passes the SqlAdd, SqlDel and SqlInsert entries, first hits
            // SqlGetColCount(cursor), and returns basic19700.html; "abs" hits Abs(x) and returns
            // basic14206.html.
            if (longCommandNameText.startsWith(commandName))
            {
               // Field 1 is the help file name. Several entries share one file, so different
               // commands can return the same page.
               helpPage = StringUtils.getField(keywordTable[i], 1, '\t');
               return helpPage;

            }

         }
      }
      else
      {
         // Same literal that getDefaultHelpPage returns; both must be changed together to keep the
         // two methods in agreement.
         return "basic90000.html";
      }
      // Reached only when a non-empty name matched nothing, and returns "".
      return helpPage;
   }

   /**
    * Same construction again for category 3 entries, under the name statement2.
    */
   public static String getExtendedStatementRegex()
   {
      int i;
      String r = "";
      for (i = 0;i < keywordTable.length;i++)
      {
         // Category 3 covers whole families such as the Big, BT, Ftp, Sql, Tcp and Usb commands.
         // It also holds single entries such as ACos and CubeRt whose neighbours are category 2,
         // so those two are matched here and not by getStatementRegex.
         if (StringUtils.getField(keywordTable[i], 2, '\t').equals("3"))
            r = StringUtils.addItem(r, normalizeKeyword(StringUtils.getField(keywordTable[i], 0, '\t')), '|');
      }
      // Same escaping and whole-word boundaries as the other two builders; only the pattern name
      // and the selected category differ.
      return "statement2=(?i)\\b(" + r.replace("$", "\\$") + ")(?!\\w)";
   }

   /**
    * Assigns a fresh map on every call, so calling it again after the settings change rebuilds
    * every keyword colour instead of mixing old and new values.
    */
   public static void loadColors(ColorSettings colors)
   {
      keywordColors = new HashMap<String,Integer>();
      // Index 0 holds the core colour, 1 the primary and 2 the secondary, matching categories 1, 2
      // and 3 of the table.
      int[] colorList = new int[3];

      // Reads six settings by name. The core colour is also kept in its own field because
      // getWordColor returns it for the operator-like words that have no map entry.
      coreCommandColor = colors.getColor("Core Command");
      colorList[0] = coreCommandColor;
      colorList[1] = colors.getColor("Primary Command");
      colorList[2] = colors.getColor("Secondary Command");
      userDefinedColor = colors.getColor("User Defined");
      quotedStringColor = colors.getColor("Quoted String");
      commentColor = colors.getColor("Comment Color");

      int i;
      for (i = 0;i < keywordTable.length;i++)
      {
         String keyword = normalizeKeyword(StringUtils.getField(keywordTable[i], 0, '\t'));
         // Takes the first character of field 2 so it can be compared with the character literals
         // below.
         int ch = StringUtils.getField(keywordTable[i], 2, '\t').charAt(0);
         // Category 1 selects index 0, 2 selects 1 and 3 selects 2. Anything else, including the 0
         // on Rem or On ... Goto, falls back to index 0, the core colour.
         int color = colorList[ch == '1'? 0: ch == '2'? 1: ch == '3'? 2: 0];
         // put overwrites a repeated key, so the last entry that reduces to a keyword decides its
         // colour. Exit (category 1) and the later Exit Do (category 0) both map exit to the core
         // colour, so their order does not change the result.
         keywordColors.put(keyword, color);
      }
   }
}
