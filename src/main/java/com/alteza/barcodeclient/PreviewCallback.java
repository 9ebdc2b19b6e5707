/*
 * Forwards camera preview frames in NV16 or NV21 format, with the current preview size, to the
 * decoder's DecodeImage; frames in other formats are dropped.
 */
package com.alteza.barcodeclient;

import android.graphics.ImageFormat;
import android.hardware.Camera;

/**
 * Implements Camera.PreviewCallback to return image preview for further processing.
 * 
 */

final class PreviewCallback implements Camera.PreviewCallback
{
   
  DataSymbolDecoder mMainActivity;
   PreviewCallback(DataSymbolDecoder mainActivity)
   {
      mMainActivity = mainActivity;

   }

   @Override
   public void onPreviewFrame(byte[] data, Camera camera)
   {     
      int fmt = camera.getParameters().getPreviewFormat(); 
      if (fmt == ImageFormat.NV16 || fmt == ImageFormat.NV21)
      {
         // Width and height are read per frame so they describe the buffer just delivered.
         int width = camera.getParameters().getPreviewSize().width;
         int height = camera.getParameters().getPreviewSize().height;
         mMainActivity.DecodeImage(data, width, height);
      }
   }


}
