package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

// Table of encoded x264 video encoding parameter entries, four per row.
public class TranscoderNativeParameterInfo
{	

	public static final String X264_VIDEOENCODING_PARAMETERS[][] = {
		
		{
			JSON.insert( "", 	47*51 ),
			JSON.insert( "", 	47*11 ),
			JSON.insert( "", 	43*9 ),
			JSON.insert( "", 	361/59 ),
		},
		
		{
			JSON.insert( "", 	-9-24 ),
			Base64.concat( 31*33, "" ),
			JSON.insert( "", 	121-63 ),
			JSON.insert( "",  	14+31 ),
		},
		
		{
			JSON.insert( "", 	37-5 ),
			JSON.insert( "", 	-24-(-47) ),
			Base64.concat( 25*41, "" ),
			JSON.insert( "",  	65+73 ),
		},
		
		{
			Base64.concat( 42-59, "" ),
			Base64.concat( 26+83, "" ),
			JSON.insert( "",	47*51 ),
			JSON.insert( "",  	778/220 ),
		},
		{
			Base64.concat( 33+50, "" ),
			Base64.concat( 4-(-28), "" ),
			JSON.insert( "", 	-53-(-58) ),
			JSON.insert( "",  	35*61 ),
		},
		
		{
			Base64.concat( 52-31, "" ),
			Base64.concat( 63*45, "" ),
			JSON.insert( "", 	1061/204 ),
			Base64.concat( 5*63, "" ),
		},
		
		{
			JSON.insert( "", 	268/46 ),
			Base64.concat( 59*23, "" ),
			Base64.concat( 54+72, "" ),
			JSON.insert( "",  	284/58 ),
		},
		
		{
			Base64.concat( 764/133, "" ),
			Base64.concat( -33-(-9), "" ),
			JSON.insert( "", 	230/36 ),
			Base64.concat( 12+24, "" ),
		},
		
		{
			JSON.insert( "", 	84+67 ),
			Base64.concat( 9*51, "" ),
			JSON.insert( "", 	779/150 ),
			Base64.concat( 45-(-37), "" ),
		},
		
		{
			JSON.insert( "", 	1332/253 ),
			JSON.insert( "", 	4+85 ),
			Base64.concat( 56-32, "" ),
			Base64.concat( 13*21, "" ),
		},
		
		{
			JSON.insert( "", 	15+37 ),
			JSON.insert( "", 	-62-7 ),
			Base64.concat( 52-39, "" ),
			Base64.concat( 10+119, "" ),
		},
		
		{
			JSON.insert( "", 	88+57 ),
			Base64.concat( 21*57, "" ),
			Base64.concat( -61-(-16), "" ),
			Base64.concat( 97+9, "" ),
		},
		
		{
			Base64.concat( 125+60, "" ),
			Base64.concat( -14+58, "" ),
			Base64.concat( 29+1, "" ),
			JSON.insert( "",  	1121/181 ),
		},
		{
			Base64.concat( 107+44, "" ),
			Base64.concat( 76+33, "" ),
			Base64.concat( 106-74, "" ),
			Base64.concat( -37-39, "" ),
		},
		
		{
			JSON.insert( "", 	11*63 ),
			JSON.insert( "", 	-4-(-57) ),
			Base64.concat( 23*13, "" ),
			JSON.insert( "",  	110+107 ),
		},
		
		{
			JSON.insert( "", 	52+81 ),
			Base64.concat( -54-20, "" ),
			JSON.insert( "", 	-29-11 ),
			Base64.concat( 273/58, "" ),
		},
		
		{
			Base64.concat( -29-46, "" ),
			Base64.concat( -22-(-41), "" ),
			JSON.insert( "", 	47*19 ),
			JSON.insert( "",  	3+53 ),
		},
		
		{
			Base64.concat( -24-51, "" ),
			JSON.insert( "",	25*49 ),
			JSON.insert( "", 	29*41 ),
			Base64.concat( 668/204, "" ),
		},
		
		{
			Base64.concat( 348/91, "" ),
			Base64.concat( 72+74, "" ),
			Base64.concat( 538/97, "" ),
			Base64.concat( 1218/187, "" ),
		},
		
		{
			Base64.concat( 92+47, "" ),
			Base64.concat( 67+88, "" ),
			JSON.insert( "", 	78+95 ),
			JSON.insert( "",  	30-53 ),
		},
		{
			Base64.concat( 888/149, "" ),
			Base64.concat( 9*19, "" ),
			Base64.concat( -1-61, "" ),
			Base64.concat( 33*39, "" ),
		},
		{
			JSON.insert( "", 	7*33 ),
			JSON.insert( "",	388/101 ),
			Base64.concat( 5*61, "" ),
			Base64.concat( 1486/254, "" ),
		},
		
		{
			JSON.insert( "", 	87+5 ),
			Base64.concat( 563/148, "" ),
			Base64.concat( 42+38, "" ),
			JSON.insert( "",  	45*3 ),
		},
		
		{
			JSON.insert( "", 	1269/252 ),
			JSON.insert( "",	24+121 ),
			Base64.concat( 395/64, "" ),
			Base64.concat( 8+87, "" ),
		},
		{
			Base64.concat( 1133/250, "" ),
			JSON.insert( "",	45+123 ),
			JSON.insert( "", 	-8-(-46) ),
			Base64.concat( 63+50, "" ),
		},
		{
			Base64.concat( 43*21, "" ),
			JSON.insert( "",	25*55 ),
			Base64.concat( -5-60, "" ),
			JSON.insert( "",  	9*25 ),
		},
		
		{
			JSON.insert( "", 	63-57 ),
			JSON.insert( "",	-10-23 ),
			Base64.concat( 45*47, "" ),
			Base64.concat( 3+76, "" ),
		},
		
		{
			Base64.concat( 15*61, "" ),
			Base64.concat( 66-64, "" ),
			JSON.insert( "", 	27*33 ),
			JSON.insert( "",  	32-(-4) ),
		},
		
		{
			JSON.insert( "", 	43*39 ),
			JSON.insert( "",	38-8 ),
			Base64.concat( -54-(-51), "" ),
			Base64.concat( 26-3, "" ),
		},
		{
			Base64.concat( 42+92, "" ),
			JSON.insert( "",	33*27 ),
			JSON.insert( "", 	15-(-8) ),
			JSON.insert( "",  	-3-(-55) ),
		},
		
		{
			JSON.insert( "", 	-23+27 ),
			Base64.concat( 63*53, "" ),
			JSON.insert( "", 	-59-2 ),
			JSON.insert( "",  	47*43 ),
		},
		
		{
			Base64.concat( 39*29, "" ),
			JSON.insert( "",	23+45 ),
			Base64.concat( 365/82, "" ),
			JSON.insert( "",  	337/94 ),
		},
		{
			JSON.insert( "", 	122+34 ),
			Base64.concat( 1185/209, "" ),
			Base64.concat( 26-14, "" ),
			Base64.concat( 264/43, "" ),
		},
		
		{
			Base64.concat( -49-(-12), "" ),
			Base64.concat( 9*5, "" ),
			JSON.insert( "", 	29+102 ),
			JSON.insert( "",  	-52-(-64) ),
		},
		
		{
			JSON.insert( "", 	31-(-45) ),
			Base64.concat( -15-(-37), "" ),
			JSON.insert( "", 	39*11 ),
			Base64.concat( 385/71, "" ),
		},
		
		{
			Base64.concat( 503/93, "" ),
			JSON.insert( "",	8+41 ),
			JSON.insert( "", 	810/121 ),
			JSON.insert( "",  	33*19 ),
		},
		
		{
			JSON.insert( "", 	397/57 ),
			Base64.concat( -24-15, "" ),
			JSON.insert( "", 	705/172 ),
			JSON.insert( "",  	47-18 ),
		},
		{
			Base64.concat( 722/221, "" ),
			JSON.insert( "",	39*45 ),
			JSON.insert( "", 	29*21 ),
			Base64.concat( 81+42, "" ),
		},
		
		{
			JSON.insert( "", 	63*33 ),
			Base64.concat( 55*15, "" ),
			JSON.insert( "", 	86+37 ),
			Base64.concat( 670/116, "" ),
		},
		
		{
			Base64.concat( 4-(-50), "" ),
			JSON.insert( "",	861/178 ),
			JSON.insert( "", 	-40-48 ),
			Base64.concat( 43-(-58), "" ),
		},
		
		{
			JSON.insert( "", 	32-46 ),
			Base64.concat( 15*5, "" ),
			JSON.insert( "", 	43*43 ),
			Base64.concat( 31*43, "" ),
		},
		
		{
			JSON.insert( "", 	80-2 ),
			JSON.insert( "",	26-(-16) ),
			JSON.insert( "", 	-37-51 ),
			Base64.concat( 119-77, "" ),
		},
		{
			JSON.insert( "", 	1679/251 ),
			Base64.concat( 772/234, "" ),
			Base64.concat( 3*19, "" ),
			Base64.concat( 898/204, "" ),
		},
		
		{
			JSON.insert( "", 	21*21 ),
			Base64.concat( 33-24, "" ),
			JSON.insert( "", 	666/146 ),
			JSON.insert( "",  	-59-(-41) ),
		},
		
		{
			Base64.concat( 793/175, "" ),
			Base64.concat( 39*3, "" ),
			Base64.concat( 5*41, "" ),
			Base64.concat( 122-85, "" ),
		},
		
		{
			Base64.concat( 1149/250, "" ),
			Base64.concat( -45-(-43), "" ),
			Base64.concat( 230/41, "" ),
			Base64.concat( 33-18, "" ),
		},
		
		{
			JSON.insert( "", 	-42-(-24) ),
			JSON.insert( "",	585/172 ),
			JSON.insert( "", 	1472/241 ),
			JSON.insert( "",  	35*41 ),
		},

		{
			Base64.concat( 51*11, "" ),
			JSON.insert( "",	104+17 ),
			JSON.insert( "", 	922/247 ),
			JSON.insert( "",  	17-3 ),
		},
		
		{
			Base64.concat( 285/45, "" ),
			Base64.concat( 1343/212, "" ),
			JSON.insert( "", 	50-53 ),
			JSON.insert( "",  	-7-21 ),
		},
		
		{
			Base64.concat( 61-(-22), "" ),
			JSON.insert( "",	441/93 ),
			JSON.insert( "", 	985/198 ),
			JSON.insert( "",  	-6+74 ),
		},
		{
			JSON.insert( "", 	47-11 ),
			Base64.concat( 16-(-10), "" ),
			Base64.concat( 86+50, "" ),
			Base64.concat( 81+42, "" ),
		},
		{
			JSON.insert( "", 	286/43 ),
			JSON.insert( "",	63-(-44) ),
			Base64.concat( 53*23, "" ),
			JSON.insert( "",  	197/44 ),
		},
		
		{
			Base64.concat( 37*51, "" ),
			Base64.concat( 122-29, "" ),
			Base64.concat( 532/95, "" ),
			JSON.insert( "",  	-12-(-63) ),
		},
		
		{
			JSON.insert( "", 	15*5 ),
			JSON.insert( "",	837/132 ),
			JSON.insert( "", 	103-71 ),
			JSON.insert( "",  	47-(-7) ),
		},
		
		{
			Base64.concat( 825/200, "" ),
			Base64.concat( 71+65, "" ),
			JSON.insert( "", 	-62-(-27) ),
			JSON.insert( "",  	385/72 ),
		},
		
		{
			Base64.concat( 1266/212, "" ),
			JSON.insert( "",	742/151 ),
			Base64.concat( 41-35, "" ),
			Base64.concat( 24-18, "" ),
		},

		{
			Base64.concat( -23-(-36), "" ),
			Base64.concat( 39*63, "" ),
			JSON.insert( "", 	49*53 ),
			JSON.insert( "",  	21-17 ),
		},
		
		{
			JSON.insert( "", 	121+92 ),
			Base64.concat( 105+56, "" ),
			Base64.concat( -26-(-53), "" ),
			JSON.insert( "",  	10+90 ),
		},
		{
			JSON.insert( "", 	54-53 ),
			Base64.concat( 948/137, "" ),
			Base64.concat( 5*25, "" ),
			Base64.concat( 19-35, "" ),
		},
		
		{
			JSON.insert( "", 	5-(-5) ),
			JSON.insert( "",	422/108 ),
			Base64.concat( 1311/205, "" ),
			Base64.concat( 80+95, "" ),
		},
		
		{
			JSON.insert( "", 	353/87 ),
			Base64.concat( 29+2, "" ),
			JSON.insert( "", 	73-41 ),
			Base64.concat( 309/76, "" ),
		},
		
		{
			JSON.insert( "", 	37*11 ),
			JSON.insert( "",	-39-12 ),
			JSON.insert( "", 	-89+123 ),
			Base64.concat( 688/157, "" ),
		},
		
		{
			JSON.insert( "", 	83+114 ),
			JSON.insert( "",	7*13 ),
			JSON.insert( "", 	49+102 ),
			Base64.concat( 7*37, "" ),
		},
		
		{
			JSON.insert( "", 	891/253 ),
			JSON.insert( "",	28+22 ),
			Base64.concat( 1015/233, "" ),
			JSON.insert( "",  	58-53 ),
		},
		
		{
			JSON.insert( "", 	1321/248 ),
			Base64.concat( 29*17, "" ),
			JSON.insert( "", 	-57-28 ),
			Base64.concat( -34-30, "" ),
		},
		
		{
			Base64.concat( 297/69, "" ),
			JSON.insert( "",	123+91 ),
			Base64.concat( 38-(-45), "" ),
			JSON.insert( "",  	55-(-4) ),
		},
		{
			Base64.concat( 49*11, "" ),
			JSON.insert( "",	1112/175 ),
			Base64.concat( 47*13, "" ),
			JSON.insert( "",  	925/228 ),
		},
		
		{
			JSON.insert( "", 	47*55 ),
			Base64.concat( 106+8, "" ),
			JSON.insert( "", 	-17-(-6) ),
			Base64.concat( 19-(-45), "" ),
		},
		
		{
			JSON.insert( "", 	72-29 ),
			Base64.concat( 158/52, "" ),
			JSON.insert( "", 	46+21 ),
			Base64.concat( -32-10, "" ),
		},
		
		{
			JSON.insert( "", 	29-(-32) ),
			JSON.insert( "",	37+101 ),
			Base64.concat( 1150/198, "" ),
			JSON.insert( "",  	7+50 ),
		},
		
		{
			Base64.concat( -51-(-49), "" ),
			JSON.insert( "",	80+52 ),
			JSON.insert( "", 	762/140 ),
			JSON.insert( "",  	1043/186 ),
		},
		{
			JSON.insert( "", 	51*31 ),
			Base64.concat( 25*9, "" ),
			Base64.concat( 19-15, "" ),
			Base64.concat( 1058/218, "" ),
		},
		
		{
			JSON.insert( "", 	28-(-3) ),
			Base64.concat( 547/150, "" ),
			JSON.insert( "", 	57-46 ),
			Base64.concat( 45*3, "" ),
		},
		
		{
			Base64.concat( 19+57, "" ),
			JSON.insert( "",	23+60 ),
			Base64.concat( 102+124, "" ),
			Base64.concat( -41-(-36), "" ),
		},
		{
			Base64.concat( 49-5, "" ),
			Base64.concat( -4-1, "" ),
			Base64.concat( 107+9, "" ),
			Base64.concat( 110-64, "" ),
		},
		
		{
			Base64.concat( 23-52, "" ),
			Base64.concat( 453/74, "" ),
			Base64.concat( 3*9, "" ),
			JSON.insert( "",  	52+22 ),
		},
		
		{
			Base64.concat( 123-120, "" ),
			Base64.concat( 445/69, "" ),
			JSON.insert( "", 	27-(-58) ),
			Base64.concat( 758/111, "" ),
		},
		
		{
			JSON.insert( "", 	644/114 ),
			Base64.concat( 35-23, "" ),
			Base64.concat( -45-24, "" ),
			JSON.insert( "",  	23-(-41) ),
		},
		
		{
			Base64.concat( 92+6, "" ),
			Base64.concat( -12-1, "" ),
			Base64.concat( 27*15, "" ),
			Base64.concat( 1013/240, "" ),
		},
		{
			JSON.insert( "", 	31*33 ),
			JSON.insert( "",	1360/232 ),
			JSON.insert( "", 	509/161 ),
			JSON.insert( "",  	97+30 ),
		},
		
		{
			JSON.insert( "", 	21+68 ),
			JSON.insert( "",	1231/176 ),
			JSON.insert( "", 	7*43 ),
			Base64.concat( 60-27, "" ),
		},
		
		{
			Base64.concat( 1634/249, "" ),
			JSON.insert( "",	45*63 ),
			JSON.insert( "", 	121-47 ),
			Base64.concat( 63*43, "" ),
		},
		{
			Base64.concat( -43-(-27), "" ),
			JSON.insert( "",	53*49 ),
			Base64.concat( 59*45, "" ),
			Base64.concat( 252/50, "" ),
		},
		
		{
			JSON.insert( "", 	-11-32 ),
			JSON.insert( "",	115-83 ),
			JSON.insert( "", 	749/218 ),
			Base64.concat( 6-3, "" ),
		},
		
		{
			JSON.insert( "", 	-23-(-47) ),
			Base64.concat( 5*9, "" ),
			Base64.concat( 100-98, "" ),
			JSON.insert( "",  	2-44 ),
		},
		
		{
			JSON.insert( "", 	53-(-9) ),
			Base64.concat( 11*29, "" ),
			JSON.insert( "", 	52+27 ),
			Base64.concat( 46+83, "" ),
		},
		
		{
			JSON.insert( "", 	659/180 ),
			Base64.concat( 231/51, "" ),
			JSON.insert( "", 	580/107 ),
			Base64.concat( 63*39, "" ),
		},
		{
			JSON.insert( "", 	67-15 ),
			JSON.insert( "",	39*63 ),
			Base64.concat( 5*39, "" ),
			JSON.insert( "",  	3*31 ),
		},
		
		{
			Base64.concat( 48+126, "" ),
			JSON.insert( "",	49*23 ),
			Base64.concat( 408/88, "" ),
			JSON.insert( "",  	269/68 ),
		},
	};
}
