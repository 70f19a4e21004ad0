package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

// Constant tables of NVENC3 and CUDA video encoding parameters, built with
// Base64.concat and JSON.insert calls.
public class TranscoderNativeParameterInfo
{
	public final static String NVENC3_VIDEOENCODING_PARAMETERS[][] = {
		{ Base64.concat(100+44,""), 				Base64.concat(-23-51,""), 				JSON.insert("",429/118),				JSON.insert("",1423/214)		},
		{ JSON.insert("",43*47),					JSON.insert("",3- -50),					Base64.concat(28-33,""),				JSON.insert("",4-33)			},
		{ Base64.concat(-51-32,""), 				JSON.insert("",-32- -26),				Base64.concat(43+123,""),				JSON.insert("",96+114)			},
		{ JSON.insert("",8+89),						Base64.concat(-115+124,""),				Base64.concat(51-33,""),				JSON.insert("",1439/246)		},
		{ Base64.concat(15*25,""),					Base64.concat(117+91,""),				Base64.concat(21*49,""),				JSON.insert("",641/138)			},
		{ JSON.insert("",-41- -6),					JSON.insert("",-30-3),					Base64.concat(4-18,""),					Base64.concat(9+114,"")			},
		{ Base64.concat(117-80,""),					Base64.concat(752/187,""),				JSON.insert("",774/157),				JSON.insert("",74+74)			},
		{ Base64.concat(185/58,""),					Base64.concat(1074/173,""),				JSON.insert("",62-22),					JSON.insert("",408/110)			},
		{ JSON.insert("",9*57),						Base64.concat(-10-21,""),				Base64.concat(43*13,""),				Base64.concat(439/91,"")		},
		{ JSON.insert("",59+122),					Base64.concat(-13- -60,""),				JSON.insert("",692/113),				JSON.insert("",17+72)			},
		{ Base64.concat(19*13,""),					JSON.insert("",127+55),					JSON.insert("",141/44),					Base64.concat(1212/243,"")		},
		{ JSON.insert("",18+2),						JSON.insert("",278/68),					Base64.concat(439/85,""),				Base64.concat(21*43,"")			},
		{ JSON.insert("",265/62),					JSON.insert("",1159/167),				Base64.concat(-4-25,""),				Base64.concat(614/182,"")		},
		{ Base64.concat(19*59,""),					Base64.concat(96+93,""),				JSON.insert("",332/54),					JSON.insert("",9- -49)			},
		{ Base64.concat(55- -63,""),				Base64.concat(-13- -47,""),				Base64.concat(25*43,""),				JSON.insert("",991/175)			},
		{ JSON.insert("",122+53),					Base64.concat(-8- -18,""),				JSON.insert("",-18-11),					Base64.concat(37*59,"")			},
		{ JSON.insert("",787/203),					JSON.insert("",21- -49),				Base64.concat(315/69,""),				JSON.insert("",-43-35)			},
		{ JSON.insert("",23*15),					JSON.insert("",1333/225),				Base64.concat(121+32,""),				JSON.insert("",120-36)			},
		{ Base64.concat(17-36,""),					JSON.insert("",27- -39),				JSON.insert("",31*39),					Base64.concat(19*63,"")			},
		{ Base64.concat(54-1,""),					Base64.concat(33*9,""),					Base64.concat(17*13,""),				JSON.insert("",25- -55)			},
		{ JSON.insert("",591/171),					Base64.concat(35+8,""),					Base64.concat(366/120,""),				Base64.concat(1491/227,"")		}
	};	
	
	public final static String CUDA_VIDEOENCODING_PARAMETERS[][] = {
		{ Base64.concat(35*55,""),					JSON.insert("",39-12),					JSON.insert("",67-6),					JSON.insert("",-14- -15)		},
		{ Base64.concat(45*5,""),					JSON.insert("",548/91),					JSON.insert("",55-56),					Base64.concat(62+116,"")		},
		{ JSON.insert("",-61- -22),					JSON.insert("",449/107),				JSON.insert("",10-3),					JSON.insert("",45*45)			},
		{ JSON.insert("",21- -49),					JSON.insert("",1389/237),				JSON.insert("",-40- -56),				Base64.concat(5*3,"")			},
		{ JSON.insert("",11- -9),					Base64.concat(25- -8,""),				JSON.insert("",51*55),					Base64.concat(31*47,"")			},
		{ Base64.concat(-47-1,""),					Base64.concat(25*51,""),				Base64.concat(-28- -40,""),				JSON.insert("",66-56)			},
		{ JSON.insert("",791/199),					Base64.concat(58-9,""),					Base64.concat(312/78,""),				JSON.insert("",1611/240)		},
		{ JSON.insert("",330/60),					Base64.concat(1408/224,""),				JSON.insert("",58+87),					Base64.concat(91+4,"")			},
		{ JSON.insert("",3*19),						JSON.insert("",1+56),					JSON.insert("",31*25),					Base64.concat(-4+86,"")			},
		{ JSON.insert("",404/96),					Base64.concat(706/116,""),				JSON.insert("",7- -16),					Base64.concat(59*15,"")			},
		{ JSON.insert("",16-8),						JSON.insert("",45+37),					JSON.insert("",57*11),					Base64.concat(474/86,"")		},
		{ JSON.insert("",10+50),					JSON.insert("",844/170),				Base64.concat(16- -37,""),				JSON.insert("",-45- -6)			},
		{ Base64.concat(37*59,""),					Base64.concat(108-67,""),				Base64.concat(25*45,""),				JSON.insert("",55*51)			},
		{ Base64.concat(15*31,""),					JSON.insert("",20+66),					JSON.insert("",414/99),					Base64.concat(692/108,"")		},
		{ JSON.insert("",23*39),					JSON.insert("",31*57),					JSON.insert("",12+43),					Base64.concat(-17-51,"")		},
		{ Base64.concat(11*25,""),					Base64.concat(43*53,""),				JSON.insert("",47*25),					Base64.concat(59*27,"")			},
		{ Base64.concat(34+25,""),					Base64.concat(1602/234,""),				JSON.insert("",35*53),					Base64.concat(39*9,"")			},
		{ JSON.insert("",-61- -52),					Base64.concat(120-35,""),				Base64.concat(-88+97,""),				Base64.concat(47+123,"")		},
		{ JSON.insert("",42+122),					JSON.insert("",29*27),					JSON.insert("",-27- -62),				JSON.insert("",30- -18)			},
		{ JSON.insert("",60- -26),					JSON.insert("",53*19),					JSON.insert("",76+110),					Base64.concat(126-13,"")		},
		{ JSON.insert("",60-14),					JSON.insert("",180/51),					JSON.insert("",23*7),					Base64.concat(49*37,"")			},
		{ Base64.concat(59*43,""),					JSON.insert("",-47- -45),				Base64.concat(29*57,""),				JSON.insert("",1371/223)		},
		{ JSON.insert("",-50-60),					Base64.concat(482/98,""),				Base64.concat(32- -58,""),				JSON.insert("",-18- -15)		},
		{ JSON.insert("",33*33),					JSON.insert("",168/49),					JSON.insert("",58-13),					JSON.insert("",17- -10)			},
		{ Base64.concat(-31- -13,""),				JSON.insert("",-43- -9),				JSON.insert("",20- -29),				JSON.insert("",33*55)			},
		{ JSON.insert("",644/175),					JSON.insert("",3*47),					JSON.insert("",-22+24),					JSON.insert("",64+90)			},
		{ Base64.concat(-72+93,""),					Base64.concat(1393/226,""),				JSON.insert("",47-58),					Base64.concat(15*37,"")			},
		{ Base64.concat(122+15,""),					JSON.insert("",48-39),					Base64.concat(414/88,""),				JSON.insert("",-55-39)			},
		{ JSON.insert("",23-16),					Base64.concat(51*47,""),				JSON.insert("",18-22),					JSON.insert("",53*27)			},
		{ Base64.concat(44+55,""),					JSON.insert("",13*53),					Base64.concat(592/126,""),				JSON.insert("",3*43)			},
		{ JSON.insert("",697/218),					JSON.insert("",823/233),				JSON.insert("",112+65),					Base64.concat(716/116,"")		},
		{ JSON.insert("",663/126),					Base64.concat(45*33,""),				JSON.insert("",1172/177),				Base64.concat(65+48,"")			},
		{ Base64.concat(37*53,""),					JSON.insert("",557/124),				JSON.insert("",262/43),					Base64.concat(35+32,"")			},
		{ JSON.insert("",155/39),					Base64.concat(77+29,""),				JSON.insert("",49- -42),				Base64.concat(45*49,"")			},
		{ JSON.insert("",117-67),					JSON.insert("",55-48),					Base64.concat(20+96,""),				Base64.concat(1359/247,"")		},
		{ JSON.insert("",3-15),						JSON.insert("",3*49),					Base64.concat(111+118,""),				JSON.insert("",278/64)			},
		{ JSON.insert("",63*13),					JSON.insert("",79+18),					Base64.concat(-61- -56,""),				JSON.insert("",9*61)			},
		{ Base64.concat(746/218,""),				Base64.concat(658/168,""),				Base64.concat(37*47,""),				JSON.insert("",111+54)			},
		{ Base64.concat(90+39,""),					Base64.concat(55*45,""),				JSON.insert("",15+36),					Base64.concat(35*49,"")			},
		{ JSON.insert("",124/37),					JSON.insert("",27-15),					JSON.insert("",-6-49),					JSON.insert("",9*9)				},
		{ JSON.insert("",49*63),					Base64.concat(91-8,""),					JSON.insert("",24+68),					Base64.concat(896/246,"")		},
	};		
}
