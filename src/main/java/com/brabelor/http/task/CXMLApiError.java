/*
 * Builds a failed result that carries an error code and function name, so callers get errors
 * through the same type as parsed replies.
 */
package com.brabelor.http.task;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;

public class CXMLApiError extends CXMLApiParams {

	public CXMLApiError(int errCode, String func ) {
		mSucceed = false;
		mErrorCode	= errCode;
		mErrorMsg 	= getErrorMsg();
		mFunction	= func;
	}

	public String getErrorMsg(){
		if(CXMLApiErrorCode.getErrorMsg(mErrorCode) != null){
			return CXMLApiErrorCode.getErrorMsg(mErrorCode);
		}
		
		// When the code table has no text for this code, the message is the bracketed code
		// followed by the current mErrorMsg.
		return "[" + mErrorCode + "]" + mErrorMsg; 
	}
	
	@Override
	protected void parsor(HttpEntity response) throws Exception {
	}
	@Override
	public HttpUriRequest makeRequest() {
		return null;
	}

}
