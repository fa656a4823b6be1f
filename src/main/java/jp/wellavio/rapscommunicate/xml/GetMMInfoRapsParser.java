/*
 * Parses a media-information reply into public string fields that the caller reads directly. The
 * root element supplies the result code and addlen. The thumbnail element's first attribute
 * supplies the thumbnail size. Each EXIF child element's text lands in the field of the same name.
 * startTag decides which tags are accepted, tagValue copies text into those fields, and endTag
 * does no work, so each value is available as soon as its text has been read. Values are kept as
 * raw text with no conversion. A field stays null when its element is absent from the reply.
 */
package jp.wellavio.rapscommunicate.xml;

import jp.wellavio.rapscommunicate.dto.ServerInfoDto;

import org.xmlpull.v1.XmlPullParser;

public class GetMMInfoRapsParser extends ResponseRapsParser{

	private ServerInfoDto serverinfo = new ServerInfoDto();
	/**
	 * Raw addlen attribute from the response root; null when absent or when a result of 1 came
	 * before it.
	 */
	public String addlen = null;
	//データ
	public String size = null;//サムネイルサイズ
	
	/**
	 * Each of these fields holds the raw element text unchanged and is overwritten if the same tag
	 * appears again.
	 */
	public String imagedescription = null;
	public String make = null;
	public String model = null;
	public String orientation = null;
	public String xresolution = null;
	public String yresolution = null;
	public String resolutionunit = null;
	public String software = null;
	public String datetime = null;
	public String copyright = null;
	public String datetimeoriginal = null;
	public String compressedbitsperpixel = null;
	public String shutterspeedvalue = null;
	public String aperturevalue = null;
	public String brightnessvalue = null;
	public String exposurebiasvalue = null;
	public String maxaperturevalue = null;
	public String subjectdistance = null;
	public String meteringmode = null;
	public String lightsource = null;
	public String flash = null;
	public String exifimagewidth = null;
	public String exifimageheight = null;
	
	public ServerInfoDto getGetInfo() {
		return serverinfo;
	}

	@Override
	protected boolean startResTag(String tag, XmlPullParser parser) {
		int attribute_count = parser.getAttributeCount();
		boolean result = true;
		for(int i = 0; i < attribute_count; i++){
			String attribute = parser.getAttributeName(i);
			if("result".equals(attribute)){
				mResultCode = Integer.valueOf(parser.getAttributeValue(i));
				// Result 1 stops the attribute loop, so with result="1" before addlen, addlen
				// stays null; if addlen comes first it is still read.
				if(1 == mResultCode) return true;
			} 
			if("addlen".equals(attribute)){
				addlen = parser.getAttributeValue(i);
			}
		}	
		return result;
	}

	@Override
	protected boolean startTag(String tag, XmlPullParser parser) {
		boolean result = true;
		// file, mminfo and exif act only as containers and are accepted without reading anything.
		if("file".equals(tag)){
			
		} else if("mminfo".equals(tag)){
			
		} 
		else if("thumbnail".equals(tag)){
			// Only attribute index 0 is looked at; a thumbnail whose first attribute is not size
			// makes this return false.
			if("size".equals(parser.getAttributeName(0))){
				size = parser.getAttributeValue(0);
			} else {
				result = false;
			}
		} 
		else if("exif".equals(tag)){
			
		} else if("imagedescription".equals(tag)){
			
		} else if("make".equals(tag)){
			
		} else if("model".equals(tag)){
			
		} else if("orientation".equals(tag)){
			
		}else if("xresolution".equals(tag)){
			
		}else if("yresolution".equals(tag)){
			
		}else if("resolutionunit".equals(tag)){
			
		}else if("software".equals(tag)){
			
		}else if("datetime".equals(tag)){
			
		}else if("copyright".equals(tag)){
			
		}else if("datetimeoriginal".equals(tag)){
			
		}else if("compressedbitsperpixel".equals(tag)){
			
		}else if("shutterspeedvalue".equals(tag)){
			
		}else if("aperturevalue".equals(tag)){
			
		}else if("brightnessvalue".equals(tag)){
			
		}else if("exposurebiasvalue".equals(tag)){
			
		}else if("maxaperturevalue".equals(tag)){
			
		}else if("subjectdistance".equals(tag)){
			
		}else if("meteringmode".equals(tag)){
			
		}else if("lightsource".equals(tag)){
			
		}else if("flash".equals(tag)){
			
		}else if("exifimagewidth".equals(tag)){
			
		}else if("exifimageheight".equals(tag)){
			
		} 
		else {
			// Any tag not in the list above is reported as unhandled.
			result = false;
		}
		return result;
	}

	@Override
	protected boolean tagValue(String tag, XmlPullParser parser) {
		// Each accepted tag name maps to the field of the same name; text for tags not listed
		// here, such as exif or file, is ignored.
		if("imagedescription".equals(tag)){
			imagedescription = parser.getText();
        } else if("make".equals(tag)){
        	make = parser.getText();
        } else if("model".equals(tag)){
        	model = parser.getText();
        } else if("orientation".equals(tag)){
        	orientation = parser.getText();
        }else if("xresolution".equals(tag)){
        	xresolution = parser.getText();
        }else if("yresolution".equals(tag)){
        	yresolution = parser.getText();
        }else if("resolutionunit".equals(tag)){
        	resolutionunit = parser.getText();
        }else if("software".equals(tag)){
        	software = parser.getText();
        }else if("datetime".equals(tag)){
        	datetime = parser.getText();
        }else if("copyright".equals(tag)){
        	copyright = parser.getText();
        }else if("datetimeoriginal".equals(tag)){
        	datetimeoriginal = parser.getText();
        }else if("compressedbitsperpixel".equals(tag)){
        	compressedbitsperpixel = parser.getText();
        }else if("shutterspeedvalue".equals(tag)){
        	shutterspeedvalue = parser.getText();
        }else if("aperturevalue".equals(tag)){
        	aperturevalue = parser.getText();
        }else if("brightnessvalue".equals(tag)){
        	brightnessvalue = parser.getText();
        }else if("exposurebiasvalue".equals(tag)){
        	exposurebiasvalue = parser.getText();
        }else if("maxaperturevalue".equals(tag)){
        	maxaperturevalue = parser.getText();
        }else if("subjectdistance".equals(tag)){
        	subjectdistance = parser.getText();
        }else if("meteringmode".equals(tag)){
        	meteringmode = parser.getText();
        }else if("lightsource".equals(tag)){
        	lightsource = parser.getText();
        }else if("flash".equals(tag)){
        	flash = parser.getText();
        }else if("exifimagewidth".equals(tag)){
        	exifimagewidth = parser.getText();
        }else if("exifimageheight".equals(tag)){
        	exifimageheight = parser.getText();
        } 
		return true;
	}

	@Override
	protected boolean endTag(String tag, XmlPullParser parser) {
		
		// Nothing is finalized on closing tags because tagValue already stored each value.
		return true;
	}
}
