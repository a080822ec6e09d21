/*
 * Binds a list of gallery images into a RecyclerView. Each item is loaded with Glide from either a
 * String or a File, depending on what ImageToBeLoaded returns for its url, and a tap on an item
 * reports its current adapter position to the optional listener.
 */
package com.getcapacitor.community.media.photoviewer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.getcapacitor.community.media.photoviewer.R
import com.getcapacitor.community.media.photoviewer.databinding.ItemGalleryImageBinding
import com.getcapacitor.community.media.photoviewer.helper.GlideApp
import com.getcapacitor.community.media.photoviewer.helper.ImageToBeLoaded
import java.io.File

class GalleryImageAdapter(private val itemList: List<Image>) :
    RecyclerView.Adapter<GalleryImageAdapter.ViewHolder>() {

    private val TAG: String = GalleryImageAdapter::class.java.simpleName
    /**
     * This field is overwritten by each onCreateViewHolder call; each holder keeps its own
     * binding, and that binding is the one passed to bind.
     */
    private lateinit var binding: ItemGalleryImageBinding
    private var context: Context? = null

    var listener: GalleryImageClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The context is stored from the parent so that bind can hand it to Glide; it is set
        // before any holder is bound.
        context = parent.context
        binding =
            ItemGalleryImageBinding.inflate(LayoutInflater.from(context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int = itemList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(holder.binding)
    }

    inner class ViewHolder(val binding: ItemGalleryImageBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(binding: ItemGalleryImageBinding) {
            // Reads the position from the holder, not from onBindViewHolder's parameter.
            val currentImage = itemList[bindingAdapterPosition]
            val loadedImage = ImageToBeLoaded()
            val imageToBeLoaded = currentImage.url?.let { loadedImage.getToBeLoaded(it) }
            // An item with a null url, or one mapped to another type, matches neither branch, so
            // Glide is not called for it.
            if (imageToBeLoaded is String) {

                GlideApp
                    .with(context!!)
                    .load(imageToBeLoaded)
                    .centerCrop()
                    .placeholder(R.drawable.ic_image_place_holder)
                    .error(R.drawable.ic_broken_image)
                    .fallback(R.drawable.ic_no_image)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(binding.ivGalleryImage)
            }
            if (imageToBeLoaded is File) {
                // File sources are decoded as a bitmap before they are shown.
                GlideApp
                    .with(context!!)
                    .asBitmap()
                    .load(imageToBeLoaded)
                    .centerCrop()
                    .placeholder(R.drawable.ic_image_place_holder)
                    .error(R.drawable.ic_broken_image)
                    .fallback(R.drawable.ic_no_image)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(binding.ivGalleryImage)
            }
            binding.container.apply {
                setOnClickListener {
                    // The position is read when the tap happens, so it reflects any moves since
                    // the item was bound.
                    listener?.onClick(bindingAdapterPosition)
                }
            }
        }
    }
}
