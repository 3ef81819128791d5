/*
 * Copies an image file on disk into the shared picture collection so it shows in the gallery.
 * SaveImageToGallery checks the path and that the file exists, then uses a MediaStore pending
 * entry on API 29+ or the older insertImage call below that, turning any exception into false.
 * Both routes decode the file to a Bitmap first, so the stored image is re-encoded rather than
 * byte-copied. Both derive the display name from the file name when none is given, and both take
 * the content resolver from SDKManager.CurrentActivity.
 */
package com.landaren.abclib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.landaren.abcsdk.SDKManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PhotoAlbumHelper {

    /**
     * 保存图片到相册中
     * 
     * @param imagePath 图片文件路径
     * @param displayName 在相册中显示的名称
     * @return 成功返回true，失败返回false
     */
    public static boolean SaveImageToGallery(String imagePath, String displayName) {
        if (imagePath == null || imagePath.isEmpty()) {
            return false;
        }
        
        // 检查文件是否存在
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            return false;
        }
        
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 MediaStore API
                return SaveImageToGalleryQ(imagePath, displayName);
            } else {
                // Android 9 及以下使用传统方法
                return SaveImageToGalleryLegacy(imagePath, displayName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Android 10+ 使用 MediaStore API 保存图片
     */
    private static boolean SaveImageToGalleryQ(String imagePath, String displayName) {
        ContentResolver resolver = SDKManager.CurrentActivity.getContentResolver();
        
        // 先读取原始图片
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            return false;
        }
        
        // 生成文件名
        if (displayName == null || displayName.isEmpty()) {
            File file = new File(imagePath);
            displayName = file.getName();
            if (displayName == null || displayName.isEmpty()) {
                displayName = "IMG_" + System.currentTimeMillis() + ".png";
            }
        }
        
        // 根据扩展名确定 MIME 类型
        String mimeType = "image/png";
        // The type comes from the display name's extension, not the file content: "photo.JPEG"
        // gives image/jpeg, while "photo.bmp" or no extension falls back to image/png.
        String lowerName = displayName.toLowerCase();
        if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) {
            mimeType = "image/jpeg";
        } else if (lowerName.endsWith(".png")) {
            mimeType = "image/png";
        } else if (lowerName.endsWith(".webp")) {
            mimeType = "image/webp";
        }
        
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // IS_PENDING=1 hides the entry from other apps until the data is written; it is cleared
        // only after a successful compress.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        
        try {
            OutputStream os = resolver.openOutputStream(uri);
            if (os == null) {
                // If the entry's stream cannot be opened, the empty row is removed so no blank
                // image appears.
                resolver.delete(uri, null, null);
                return false;
            }
            
            // 根据 MIME 类型选择压缩格式
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            if (mimeType.equals("image/jpeg")) {
                format = Bitmap.CompressFormat.JPEG;
            } else if (mimeType.equals("image/webp")) {
                format = Bitmap.CompressFormat.WEBP;
            }
            
            // The encoder matches mimeType so the stored bytes agree with the declared type; PNG
            // ignores the quality value of 100.
            boolean written = bitmap.compress(format, 100, os);
            os.close();
            if (!written) {
                // An image that could not be written leaves no empty entry behind.
                resolver.delete(uri, null, null);
                return false;
            }
            
            // 标记文件已完成
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            
            return true;
        } catch (IOException e) {
            // 删除未完成的文件
            resolver.delete(uri, null, null);
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit after decoding, including the early returns, so the decoded
            // pixels are always released.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
    
    /**
     * Android 9 及以下使用传统方法保存图片
     */
    private static boolean SaveImageToGalleryLegacy(String imagePath, String displayName) {
        ContentResolver resolver = SDKManager.CurrentActivity.getContentResolver();
        
        try {
            // 加载图片
            FileInputStream fis = new FileInputStream(imagePath);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            // The stream is closed right after decoding, since only the Bitmap is needed from here
            // on.
            fis.close();
            
            if (bitmap == null) {
                return false;
            }
            
            // 生成文件名
            if (displayName == null || displayName.isEmpty()) {
                File file = new File(imagePath);
                displayName = file.getName();
                if (displayName == null || displayName.isEmpty()) {
                    displayName = "IMG_" + System.currentTimeMillis() + ".png";
                }
            }
            
            // 保存到相册
            String url = MediaStore.Images.Media.insertImage(resolver, bitmap, displayName, "");
            
            // 回收 bitmap
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            
            return url != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
