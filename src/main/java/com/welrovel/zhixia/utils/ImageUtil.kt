/*
 * Writes a bitmap as a timestamped PNG into a Paperless folder on external storage, then inserts a
 * MediaStore row and sends a media-scan broadcast so galleries pick it up. saveQRCode decodes a
 * bundled drawable and feeds it through the same path. If the file cannot be opened or written, a
 * failure toast is shown and the method returns before MediaStore is touched.
 */
package com.welrovel.zhixia.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import com.hjq.toast.ToastUtils
import com.welrovel.zhixia.R

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class ImageUtil {

    /**
     * 调用此方法保存图片
     * @param context
     */
    fun saveQRCode(context: Context) {
        // Saves the bundled erweima drawable, the QR code picture.
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.erweima)
        saveToGallery(context, bitmap)
    }


    /**
     * 将bitmap保存到本地相册
     *
     * @param context 上下文
     * @param bitmap
     */
    fun saveToGallery(context: Context, bitmap: Bitmap) {
        //Environment.getExternalStorageDirectory ()：获取外部存储目录即 SDCard
        val storePath: String =
            Environment.getExternalStorageDirectory().toString() + File.separator + "Paperless"
        val appDir: File = File(storePath) //图片路径
        if (!appDir.exists()) {
            // mkdir creates only the last path level; if it fails, the failure shows up as
            // FileNotFoundException when the stream is opened below.
            appDir.mkdir() //不存在,则创建该路径
        }
        val fileName: String =
            System.currentTimeMillis().toString() + ".PNG" //根据时间戳生成图片名
        Log.e(
            "MyLog",
            "saveImageUtil.saveToGallery:  fileName --->>> $fileName"
        ) //记录日志
        val file: File = File(appDir, fileName) //最终图片路径
        try {
            //输出流
            val fos: FileOutputStream = FileOutputStream(file)
            //compress表示把位图输出到指定的文件中,100标示不压缩
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close() //关闭流
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            ToastUtils.show("保存图片失败")
            return
        } catch (e: IOException) {
            e.printStackTrace()
            ToastUtils.show("保存图片失败")
            return
        }

        //保存图片后发送广播通知更新数据库
        val values: ContentValues = ContentValues()
        // The DATA column records the absolute path, so the MediaStore row points at the file just
        // written.
        values.put(MediaStore.Images.Media.DATA, file.absolutePath)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        // The scan broadcast asks the media scanner to index the new file.
        context.sendBroadcast(
            Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file)
            )
        )
        ToastUtils.show("保存图片成功")
    }
}
