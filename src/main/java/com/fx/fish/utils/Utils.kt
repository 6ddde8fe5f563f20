/*
 * Gathers stateless helpers for the app's screens: starting a system crop activity, reading a
 * stream or an image file into bytes or Base64, showing a confirm/cancel dialog, encoding a bitmap
 * to PNG bytes, and building a timestamped transaction string. The only helper that calls another
 * is imgBase64, which reads the file through toByteArray.
 */
package com.fx.fish.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.widget.SimpleDialog
import com.fx.fish.R
import com.fx.fish.utils.crop.Crop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

import kotlin.text.Charsets

object Utils {

    fun cropPic(
            fragment: Fragment,
            aspectX: Int,
            aspectY: Int,
            outputX: Int,
            outputY: Int,
            uri: Uri,
            cropUri: Uri
    ) {
        // This relies on an external crop activity. The result goes back to the fragment with
        // request code Crop.REQUEST_CROP, and the cropped image is written to cropUri.
        val intent = Intent("com.android.camera.action.CROP")
        // aspectX and aspectY set the crop ratio, and outputX and outputY set the size; for
        // example, 1, 1, 300, 300 asks for a square 300 by 300 image.
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        intent.putExtra("aspectX", aspectX)
        intent.putExtra("aspectY", aspectY)
        intent.putExtra("outputX", outputX)
        intent.putExtra("outputY", outputY)
        intent.putExtra("scale", true)
        intent.putExtra("return-data", false)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        intent.putExtra("noFaceDetection", false)
        fragment.startActivityForResult(intent, Crop.REQUEST_CROP)
    }

    @Throws(IOException::class)
    fun toByteArray(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        // Reads up to 4096 bytes per pass until read returns -1, and leaves the input stream open
        // for the caller to close.
        val buffer = ByteArray(4096)
        var n = 0
        do {
            n = input.read(buffer)
            if (n != -1) {
                out.write(buffer, 0, n)
            }
        } while (n != -1)
        return out.toByteArray()
    }

    fun imgBase64(imgFile: File): String {
        var strBase64 = ""
        // 将图片文件转化为字节数组字符串，并对其进行Base64编码处理
        if (!imgFile.exists()) { return strBase64 }
        var fileInputStream = FileInputStream(imgFile)
        // 读取图片字节数组
        return Base64.encode(fileInputStream.use { toByteArray(it) }, Base64.DEFAULT).toString(charset = Charsets.UTF_8)
    }

    /**
     * Shows a simple alert with confirm and cancel buttons and optional listeners
     */
    fun showAlert(
            context: Context,
            title: String? = null,
            confirmListener: (() -> Unit)? = null,
            cancelListener: (() -> Unit)? = null,
            confirmText: String? = null,
            cancelText: String? = null,
            closeable: Boolean = true,
            showCancel: Boolean = true
    ) {
        val simpleDialog = SimpleDialog(context, Gravity.CENTER)
        val view = View.inflate(context, R.layout.simple_dialog_layout, null)
        view.minimumWidth = DensityUtil.dip2px(250f)
        if (title != null) {
            view.findViewById<TextView>(R.id.message).text = title
        }
        // The dialog is dismissed before the listener runs. When closeable is false, a button only
        // runs its listener and the dialog stays open.
        view.findViewById<TextView>(R.id.positive).setOnClickListener {
            if (closeable)
                simpleDialog.dismiss()
            confirmListener?.invoke()
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            if (closeable)
                simpleDialog.dismiss()
            cancelListener?.invoke()
        }
        if (confirmText != null) {
            view.findViewById<TextView>(R.id.positive).setText(confirmText)
        }
        if (cancelText != null) {
            view.findViewById<TextView>(R.id.cancel).setText(cancelText)
        }

        // With showCancel false, the divider and the cancel button are removed and the confirm
        // button takes a different background.
        if (!showCancel) {
            view.findViewById<View>(R.id.divider).visibility = View.GONE
            view.findViewById<TextView>(R.id.cancel).visibility = View.GONE
            view.findViewById<TextView>(R.id.positive).setBackgroundResource(R.drawable.cart_dialog_bottom)
        }
        // closeable also decides whether the back key or a tap outside can close the dialog.
        simpleDialog.setCanceledOnTouchOutside(closeable)
        simpleDialog.setCancelable(closeable)
        simpleDialog.setContentView(view)
        simpleDialog.show()
    }

    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 does not change the bytes.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (needRecycle) {
            bmp.recycle()
        }

        val result = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    fun buildTransaction(type: String?): String {
        // Appends the current time in milliseconds to type, so "img" gives "img" followed by the
        // digits, while null gives only the digits.
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

}
