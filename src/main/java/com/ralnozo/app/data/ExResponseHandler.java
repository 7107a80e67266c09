/*
 * Lets callers react to HTTP replies by overriding onSuccess or onFailure without subclassing
 * BaseResponseHandler: a private inner subclass runs the base handling, then the optional
 * IResponseCall, then the outer hook. response() exposes that inner handler so it can be passed to
 * the HTTP layer. The noticeView methods push a result to the activity's update with the handler's
 * api type, but only while the activity is not finishing.
 */
package com.ralnozo.app.data;

import com.ralnozo.app.ui.BaseActivity;

import org.apache.http.Header;

public class ExResponseHandler{
	
	private ResponseHandler response = null;
	private IResponseCall responseCall = null;
	
	public ExResponseHandler(String apiType, BaseActivity act) {
		response = new ResponseHandler( apiType, act );
	}
	
	public ExResponseHandler( String apiType, BaseActivity act, Object clentData ) {
		response = new ResponseHandler( apiType, act, clentData );
	}

	private class ResponseHandler extends BaseResponseHandler{

		public ResponseHandler(String apiType, BaseActivity act,
				Object clentData) {
			super(apiType, act, clentData);
		}
		
		public ResponseHandler( String apiType, BaseActivity act ){
			super( apiType, act );
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
			// Order: base failure handling, then responseCall, then the overridable outer method.
			super.onFailure(statusCode, headers, responseBody, error);
			if( null != responseCall )
				responseCall.onResponse();
			ExResponseHandler.this.onFailure(statusCode, headers, responseBody, error);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
			
			if( null != responseCall )
				responseCall.onResponse();
			ExResponseHandler.this.onSuccess(statusCode, headers, responseBody);
		}

	}
	
	/**
	 * Empty by default; override these to act after the base handling has run.
	 */
	public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error){}
	public void onSuccess(int statusCode, Header[] headers, String responseBody){}
	public BaseResponseHandler response(){ return response; }
	
	public void setResponseCall(IResponseCall responseCall) {
		this.responseCall = responseCall;
	}

	/**
	 * Later replies no longer trigger the callback.
	 */
	public void removeResponseCall(){  responseCall = null; }
	
	public void noticeFailPrompt(){
		if( null != response ){
			// Shows the base failure prompt, then refreshes the view through the inner handler.
			response.commonFailPrompt();
			response.noticeView();
		}
	}
	
	public void noticeView(){
		if( null != response ){
			BaseActivity act = response.getAct();
			if( null != act && !act.isFinishing() )
				act.update( response.getApiType(), null );
		}
	}
	
	public void noticeView( Object data ){
		if( null != response ){
			BaseActivity act = response.getAct();
			if( null != act && !act.isFinishing() )
				act.update( response.getApiType(), data );
		}
	}

	public static interface IResponseCall{
		public void onResponse();
	}
}
