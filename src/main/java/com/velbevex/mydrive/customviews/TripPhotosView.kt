package com.velbevex.mydrive.customviews

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.velbevex.mydrive.R
import com.velbevex.mydrive.rest.model.TripPhoto
import java.io.ByteArrayOutputStream

/**
 * The photos of a trip: the trip's own, loaded from their URLs, and new ones that the driver picks
 * from the gallery, which go to the server as base64 JPEG with isNew set. While enabled, a photo is
 * deleted by tapping its cross and the add button opens the gallery.
 */
class TripPhotosView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    companion object {
        const val PICK_PHOTO_REQUEST = 4101
        private const val MAX_PHOTO_SIZE = 1280
    }

    private val photos = ArrayList<TripPhoto>()
    private val density = resources.displayMetrics.density
    private val photoContainer = LinearLayout(context)
    private val addButton = TextView(context)
    private var activity: Activity? = null

    init {
        orientation = VERTICAL
        val scroll = HorizontalScrollView(context)
        scroll.addView(photoContainer)
        addView(scroll)
        addButton.setText(R.string.addPhoto)
        addButton.setTextColor(ContextCompat.getColor(context, R.color.commonBlue))
        addButton.setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
        addButton.setOnClickListener {
            activity?.startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO_REQUEST)
        }
        addView(addButton)
    }

    /** The activity that opens the gallery and hands its result to onActivityResult. */
    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode != PICK_PHOTO_REQUEST || resultCode != Activity.RESULT_OK || uri == null) return
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        val scale = minOf(1f, MAX_PHOTO_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        val bytes = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, bytes)
        addPhoto(TripPhoto().apply {
            imageBase64 = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
            isNew = true
        })
    }

    /** The trip's stored photos. */
    fun addPhotos(tripPhotos: List<TripPhoto>) {
        for (photo in tripPhotos) {
            photo.isNew = false
            addPhoto(photo)
        }
    }

    /** The photos that remain, stored and new. */
    fun getPhotos(): ArrayList<TripPhoto> = ArrayList(photos)

    private fun addPhoto(photo: TripPhoto) {
        photos.add(photo)
        val size = (88 * density).toInt()
        val frame = FrameLayout(context)
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        frame.addView(image, FrameLayout.LayoutParams(size, size))
        val bitmap = photo.getImageAsBitmap()
        if (bitmap != null) {
            image.setImageBitmap(bitmap)
        } else {
            val loader = ImageLoader.getInstance()
            if (!loader.isInited) loader.init(ImageLoaderConfiguration.createDefault(context.applicationContext))
            loader.displayImage(photo.getImageUrl(), image)
        }
        val delete = ImageView(context)
        delete.setImageResource(R.drawable.button_delete)
        delete.contentDescription = context.getString(R.string.deletePhoto)
        delete.visibility = if (isEnabled) View.VISIBLE else View.GONE
        delete.setOnClickListener {
            photos.remove(photo)
            photoContainer.removeView(frame)
        }
        frame.addView(delete, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        val params = LayoutParams(size, size)
        params.marginEnd = (8 * density).toInt()
        photoContainer.addView(frame, params)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        addButton.visibility = if (enabled) View.VISIBLE else View.GONE
        for (i in 0 until photoContainer.childCount) {
            (photoContainer.getChildAt(i) as FrameLayout).getChildAt(1).visibility = if (enabled) View.VISIBLE else View.GONE
        }
    }
}
