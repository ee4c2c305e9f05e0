/*
 * Holds a function name and key/value parameters, serializes them as an XML body posted to a host
 * and path chosen by that function name, and parses the XML reply back into the same kind of
 * object. Parsing reads the child tags of api_value, sending result, error and err_code to the
 * status fields and every other tag into mParams. The one Hashtable therefore holds outgoing
 * parameters before a request and returned values after parsing, and the result_ getters read from
 * it. makeRequestRes and parsorRes wrap any failure in RequestException or ParsingException.
 */
package com.brabelor.http.task;

import com.brabelor.http.CSyncApi;
import com.brabelor.http.execption.ParsingException;
import com.brabelor.http.execption.RequestException;
import com.brabelor.http.util.RedLog;
import com.brabelor.lib.LogUtil;

import java.net.URI;
import java.sql.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CXMLApiParams {
	
	/**
	 * Set true only when a parsed result tag's trimmed text is exactly "true"; any other text, or
	 * no result tag, leaves it false.
	 */
	public boolean 	mSucceed	= false;	
	public int 		mErrorCode	= 0;	
	public String 	mErrorMsg;
	
	public String 	mFunction;
	public String 	mUrl;					// debug
	
	/**
	 * Hashtable rejects null keys and values, so setParameter or a parsed tag with a null value
	 * throws NullPointerException.
	 */
	protected Hashtable<String, String> mParams = new Hashtable<String, String>();
	public 		String loginString;
	
	public CXMLApiParams() {}
	
	public void SetSession(){}
	
	public Hashtable<String, String> getParams() {
        return mParams;
    }
	
	public boolean isFunction(String str){
		// Throws NullPointerException when mFunction was never set.
		return (mFunction.equals(str));
	}
	
	public Boolean isSuccess(){
		return (mSucceed);
	}
	
	protected HttpUriRequest makeRequest() throws Exception {
        
        if ( mParams == null ) {
        	throw new RequestException("no Request Param");
        }

        // Host, port and the path for this function all come from CSyncApi; no scheme, query or
        // fragment is given.
        URI uri = URIUtils.createURI(null, 
	        		CSyncApi.API_HOST, 
			        CSyncApi.API_PORT,  
							CSyncApi.API_MAP.get(mFunction), null, null);
        HttpPost httppost = new HttpPost(uri);
        
        // The whole request is this XML text, sent as a UTF-8 string entity.
        String xml = toXml();
        httppost.setEntity(new StringEntity(xml,"UTF-8"));
        
        httppost.setHeader("Connection","Keep-Alive");
                
        httppost.setHeader("Accept-Charset","UTF-8"); 
        httppost.setHeader("Content-Type","multipart/formed-data");

        
        return httppost;
    }

	public HttpUriRequest makeRequestRes() throws RequestException {
		
		try {
			// Any failure, including the missing-parameter RequestException, comes out wrapped in
			// a new RequestException.
			return makeRequest();
		} catch (Exception e) {
			throw new RequestException(e);
		}
		
	}

	protected void parsor(HttpEntity response) throws Exception {

		XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
		
		XmlPullParser xmlPp = xmlPullParserFactory.newPullParser();

		xmlPp.setInput(response.getContent(), "UTF-8");
		
		
		int eventType = xmlPp.getEventType();
		boolean record = false;
		// Only start tags that appear after an api_value start and before its end are recorded;
		// each one's text is read with nextText and passed to setResult.
		while(eventType != XmlPullParser.END_DOCUMENT){
			String tag = xmlPp.getName();
			switch(eventType){
				case XmlPullParser.START_TAG :
					// Example: <api_value><result>true</result><count>3</count></api_value> sets
					// mSucceed to true and puts count=3 into mParams.
					if(tag.equals("api_value")) {
						record = true;
					}else if(record){
						setResult(tag, xmlPp.nextText());
					}
					break;
				case XmlPullParser.END_TAG :
					if(tag.equals("api_value")){
						record = false;
					}
					break;
			}
			// After nextText the parser sits on that element's end tag, so next() moves past it
			// and the switch never sees it.
			eventType = xmlPp.next(); 
		}
	}

	public void parsorRes(HttpEntity response) throws ParsingException {
		try {
			LogUtil.d("response = " + response);
			parsor(response);
		} catch (Exception e) {
			ParsingException exception = new ParsingException(e);
			RedLog.e(exception.toString());
			throw exception;
		}
	}	

	protected void printLog() {}
	
	public Date result_date(String key){
		// Expects yyyy-mm-dd text; a missing key or any other format throws
		// IllegalArgumentException.
		return java.sql.Date.valueOf( mParams.get(key) );
	}
	
	public Integer result_int(String key){
		// A missing key or non-numeric text throws NumberFormatException.
		return Integer.valueOf(mParams.get(key));
	}
	
	public String result_string(String key){
		return mParams.get(key);
	}

	public String result_string_trim(String key){
		// A missing key throws NullPointerException.
		return mParams.get(key).trim();
	}

	public void setParameter(String key, String value){
		
		mParams.put(key, value);
	}
	

	public void setResult(String key, String value ){

		// Status tags go to fields rather than mParams; a non-numeric err_code throws
		// NumberFormatException, which parsorRes reports as a ParsingException.
		if( key.equals("result")){
			mSucceed = value.trim().equals("true");
			RedLog.d("debug : setResult result =>" + value);
		} else if( key.equals("error")){
			mErrorMsg = value;
		} else if( key.equals("err_code")){
			mErrorCode = Integer.valueOf(value);
		}else if( key.equals("api_value")){
			// api_value 부분 제거
		}else
			mParams.put(key, value);
	}

	/**
	 * Hashtable enumeration leaves element order unspecified. Tag names are written as given; only
	 * values are escaped. Example: function login with id=a&b gives
	 * <api_value><function>login</function><id>a&amp;b</id></api_value>.
	 */
	public String toXml()
	{
		String xml = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><api_value><function>%s</function>",mFunction);
		
		Enumeration<String> keys = mParams.keys();
		for(;keys.hasMoreElements();)
		{
			String key = keys.nextElement();
			xml += 	String.format("<%s>%s</%s>",key, escapeXml(mParams.get(key)) ,key);
		}		
		xml += "</api_value>";
		
		RedLog.d("XMLApi xml>" + xml);

		return xml;
	}

	// escapes markup characters so a value cannot break or alter the request XML
	private static String escapeXml(String value)
	{
		// Ampersands are replaced first, so the entities added for < and > are not escaped again:
		// "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
