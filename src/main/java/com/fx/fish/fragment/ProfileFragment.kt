/*
 * Shows the logged-in user's nickname, email, phone and avatar from App.loginManager.userInfo and
 * opens a separate screen to edit each of these except the phone. The nickname and email editors
 * are started for result under REQUEST_CODE, and a successful return only redraws from the stored
 * user. The avatar goes through three steps: pick an image, crop it to a square in a cache file,
 * then upload it as base64 and store the user the server returns. beginCrop sets cropped and
 * destination, and onActivityResult reads them when the crop returns, so a crop result is only
 * uploaded if the same instance started it.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.User
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.Utils
import com.fx.fish.utils.crop.Crop
import com.fx.fish.utils.picasso.RoundedCornersTransform
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

import java.io.File

class ProfileFragment : BaseFragment() {
    /**
     * Fixed target of every crop, cacheDir/crop/cropped, overwritten by each new crop.
     */
    private var cropped: File? = null
    private var destination: Uri? = null
    /**
     * Resolved on the first crop, when the fragment must be attached to a context.
     */
    private val cacheDir by lazy {
        context!!.cacheDir
    }
    /**
     * Shared by the nickname and email editors, since a successful return from either leads to the
     * same refresh.
     */
    private val REQUEST_CODE = 100

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.profile_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The title view is looked up in the activity's window rather than in this fragment's
        // view.
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "个人资料"
        getView()!!.findViewById<LinearLayout>(R.id.nickNameView).setOnClickListener {
            val bundle = Bundle().apply {
                // Passes the current nickname, or null when no user is stored, under
                // ChangeNicknameFragment.NICKNAME.
                putString(ChangeNicknameFragment.NICKNAME, App.loginManager.userInfo?.nickName)
            }
            startActivityForResult(Intent(context, AppFragmentActivity::class.java).also {
                it.putExtra(BaseConstant.FRAGMENT_NAME, ChangeNicknameFragment::class.java.name)
                it.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            }, REQUEST_CODE)
        }
        getView()!!.findViewById<LinearLayout>(R.id.emailView).setOnClickListener {
            val bundle = Bundle().apply {
                putString(ChangeEmailFragment.EMAIL, App.loginManager.userInfo?.email)
            }
            startActivityForResult(Intent(context, AppFragmentActivity::class.java).also {
                it.putExtra(BaseConstant.FRAGMENT_NAME, ChangeEmailFragment::class.java.name)
                it.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            }, REQUEST_CODE)
        }
        getView()!!.findViewById<LinearLayout>(R.id.avatarView).setOnClickListener { onAvatarClick() }
        getView()!!.findViewById<LinearLayout>(R.id.changePassword).setOnClickListener { onChangePasswordClick() }
        updateUserInfo()
    }

    private fun onAvatarClick() {
        // The picked image comes back to onActivityResult under Crop.REQUEST_PICK.
        Crop.pickImage(this, Crop.REQUEST_PICK)
    }

    private fun onChangePasswordClick() {
        val bundle: Bundle? = null
        startActivity(Intent(context, AppFragmentActivity::class.java).also {
            it.putExtra(BaseConstant.FRAGMENT_NAME, ChangePasswordFragment::class.java.name)
            it.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        })
    }

    private fun updateUserInfo() {
        // With no stored user, none of the fields are filled in.
        App.loginManager.userInfo?.apply {
            // A null or empty nickname shows the placeholder text, so "" and null display the
            // same.
            view!!.findViewById<TextView>(R.id.nickName).text = nickName.takeIf {
                it != null && it.isNotEmpty()
            } ?: "未设置"
            view!!.findViewById<TextView>(R.id.email).text = email.takeIf {
                it != null && it.isNotEmpty()
            } ?: "未设置"
            view!!.findViewById<TextView>(R.id.phoneNumber).text = mobile
            // Only http and https URLs are loaded; any other or null photoUrl keeps the
            // placeholder colour as the background.
            if (URLUtil.isNetworkUrl(photoUrl)) {
                Picasso.with(context)
                        .load(photoUrl)
                        .transform(RoundedCornersTransform())
                        .into(view!!.findViewById<ImageView>(R.id.avatarImg))
                view!!.findViewById<ImageView>(R.id.avatarImg).setBackgroundResource(R.color.transparent)
            } else {
                view!!.findViewById<ImageView>(R.id.avatarImg).setBackgroundResource(R.color.imgPlaceHolder)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The pick is handled whatever its resultCode is; a pick that returns no Intent starts no
        // crop.
        if (requestCode == Crop.REQUEST_PICK) {
            data?.apply {
                beginCrop(this.data)
            }
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // Only a finished crop is uploaded; cropped is set together with destination in beginCrop.
            destination?.apply {
                upload(cropped!!)
            }
        } else if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            updateUserInfo()
        }
    }

    private fun beginCrop(source: Uri) {
        // The crop folder is created on demand because the cache directory may have been cleared
        // since the last crop.
        val cropDir = File(this.cacheDir, "crop")
        if (!cropDir.exists()) {
            cropDir.mkdirs()
        }
        cropped = File(cropDir, "cropped")
        destination = Uri.fromFile(cropped)
        // A square crop is written to destination, and its result returns under Crop.REQUEST_CROP.
        Crop.of(source, destination).asSquare().start(context, this)
    }

    private fun upload(imgFile: File) {
        // The file is base64-encoded on the calling thread before the request is built, and the
        // subscription is added to compositeDisposable.
        compositeDisposable.add(AppApi.UpdateUserInfo(PhotoContent = Utils.imgBase64(imgFile))
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer { result: BaseResult<DataInfo<User>>?, error: Throwable? ->
                    if (error != null) {
                        error.printStackTrace()
                    } else {
                        // The server message is toasted whether or not the update succeeded.
                        ToastUtil.show(result!!.message)
                        if (result.success()) {
                            // On success the first entry of dataInfo is stored as the current user
                            // and the screen is redrawn from it.
                            result.data?.let { d ->
                                d.dataInfo?.let { info ->
                                    App.loginManager.saveUserInfo(info[0])
                                    updateUserInfo()
                                }
                            }
                        }
                    }
                }))
    }
}
