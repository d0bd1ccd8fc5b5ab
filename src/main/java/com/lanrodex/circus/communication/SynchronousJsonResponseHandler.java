package com.lanrodex.circus.communication;

import android.os.Message;

import com.brarano.api.communication.DefaultCircusJsonResponseHandler;
import com.brarano.api.communication.ServerResponse;

/**
 * JSON response handler that handles messages synchronously on the calling thread.
 *
 */
public class SynchronousJsonResponseHandler extends DefaultCircusJsonResponseHandler {
   
   /**
    * The JSON parsing itself stays in DefaultCircusJsonResponseHandler; this class only changes
    * how messages are dispatched.
    */
   private static final String TAG = SynchronousJsonResponseHandler.class.getSimpleName();
   
   /**
    * Creates a new {@link SynchronousJsonResponseHandler}.
    * 
    * @param response the ServerResponse representing the Java object that will represent
    * the server response.
    */
   public SynchronousJsonResponseHandler(ServerResponse response) {
      super(response);
   }
   
   /**
    * Without this override the callbacks would be posted to the creating thread's Handler and run
    * after the synchronous caller had already returned.
    */
   @Override
   protected void sendMessage(Message msg) {
      // When running synchronously, just handle the message right here, instead of sending it to the Handler associated
      // with the creating thread.
      handleMessage(msg);
   }
}
