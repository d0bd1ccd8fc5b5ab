package com.lanrodex.circus.communication;

import android.os.Message;

import com.brarano.api.communication.ServerResponse;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.client.HttpResponseException;

/**
 * Response handler that handles messages synchronously on the calling thread and
 * records the response code.
 *
 */
public class SynchronousCircusResponseHandler extends AsyncHttpResponseHandler {
   
   private static final String TAG = SynchronousCircusResponseHandler.class.getSimpleName();
   
   protected ServerResponse mResponse;
   
   /**
    * Creates a new {@link SynchronousCircusResponseHandler}.
    * 
    * @param response the ServerResponse representing the Java object that will represent
    * the server response.
    */
   public SynchronousCircusResponseHandler(ServerResponse response) {
      super();
      
      mResponse = response;
   }
   
   /**
    * Handling the message inline means the callbacks run on the calling thread before the request
    * call returns, so mResponse is filled in when it does.
    */
   @Override
   protected void sendMessage(Message msg) {
      // When running synchronously, just handle the message right here, instead of sending it to the Handler associated
      // with the creating thread.
      handleMessage(msg);
   }
   
   @Override
   public void onSuccess(int statusCode, String content) {
      super.onSuccess(statusCode, content);
      
      mResponse.setResponseCode(statusCode);
   }

   @Override
   public void onFailure(Throwable error, String content) {
      super.onFailure(error, content);
      // Only HTTP status failures record a code. Network errors leave the response code at 0.
      if (error instanceof HttpResponseException) {
         HttpResponseException responseException = (HttpResponseException) error;
         mResponse.setResponseCode(responseException.getStatusCode());
      }
   }
}
