/*
 * Shows the current user's profile (portrait, name, signature and ticket count) and lets the user
 * edit it and send the changes to the server. init loads the profile on a background thread and
 * posts the results to the UI through MainActivity.mHandler. The edit and save buttons only switch
 * between the read-only and editable views. The upload happens when the back button is pressed: a
 * worker thread sends the data, then the activity returns result code 1 and finishes. A new
 * portrait goes from the camera or gallery through a crop step into a shared file on external
 * storage, and isNewPic records whether that file should be uploaded.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoShow extends Activity implements View.OnClickListener
{
    private ImageView mLastButton;
    private ImageView mEdit;
    private TextView mSave;
    private ImageView mPortrait;
    private TextView mChangePortrait;
    private EditText mNameEdit;
    private EditText mSignEdit;
    private TextView mMoney;
    private TextView mNameShow;
    private TextView mSignShow;
    private RelativeLayout ticketLay;

    private Bitmap mBitmap;
    private ProgressDialog mProgressDialog;

    /**
     * Set true only after a crop result arrives; it decides whether the portrait file is sent with
     * the save, so a file left over from an earlier run is not uploaded.
     */
    private boolean isNewPic;
    /**
     * Shared portrait file on external storage: the camera and the crop write into it, and the
     * save reads its path.
     */
    private File file;

    /**
     * Request codes for startActivityForResult; onActivityResult matches them by their literal
     * values 0, 1 and 2, so changing these fields alone would break the flow.
     */
    public int Image_CAMERA_CODE = 0;
    public int Image_GALLERY_CODE = 1;
    public int CROP_REQUEST_CODE = 2;
    /**
     * Uri of file, set just before the camera or gallery is launched and reused as the crop input
     * (camera) and crop output (both).
     */
    private Uri imageUri;

    /**
     * Looks up every view and registers this activity as the click listener for the clickable
     * ones; it must run after setContentView, since findViewById searches the inflated layout.
     */
    private void assignViews()
    {
        ticketLay = (RelativeLayout) findViewById(R.id.ticketLay);
        ticketLay.setOnClickListener(this);
        mLastButton = (ImageView) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);
        mEdit = (ImageView) findViewById(R.id.edit);
        mEdit.setOnClickListener(this);
        mSave = (TextView) findViewById(R.id.save);
        mSave.setOnClickListener(this);
        mPortrait = (ImageView) findViewById(R.id.portrait);
        mPortrait.setOnClickListener(this);
        mChangePortrait = (TextView) findViewById(R.id.changePortrait);
        mNameEdit = (EditText) findViewById(R.id.nameEdit);
        mSignEdit = (EditText) findViewById(R.id.signEdit);
        mMoney = (TextView) findViewById(R.id.money);
        mNameShow = (TextView) findViewById(R.id.name);
        mSignShow = (TextView) findViewById(R.id.sign);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_info);

        // Views must be assigned before init, because the posted UI update writes to them.
        assignViews();

        init();

        // Registers this activity in the shared list; onDestroy removes it again.
        GlobalConstantHolder.allActivities.add(this);
    }

    private void init()
    {
        isNewPic = false;

        // Points at the same file the portrait picker and the crop use.
        file = new File(Environment.getExternalStorageDirectory(), "portrait.jpg");

        // The network call runs off the UI thread, and its results are handed back through
        // MainActivity.mHandler, so that handler must already exist.
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    JSONObject jsobj = BaseDataService.getPersonalInfo(GlobalConstantHolder.USER_ID);// 获取用户信息

                    // Only code 100 fills the views; any other code leaves the layout defaults
                    // untouched.
                    if (jsobj.getInt("code") == 100)
                    {
                        JSONArray jsonArray = jsobj.getJSONArray("results");

                        // Defaults used when a field is empty: no portrait URL, and the literal
                        // text "null" for name and signature.
                        String imgPath = null;
                        String nickName = "null";
                        String sign = "null";
                        int money = 0;

                        // Every entry overwrites the collected values, so with several results the
                        // last one wins; for example, entries with ticketCount 3 then 5 show 5. An
                        // empty array keeps the defaults and shows 0 tickets.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject userInfo = (JSONObject) jsonArray.get(i);
                            // A missing key makes get throw JSONException, which is caught below,
                            // and no view is updated. A JSON null counts as empty.
                            String icon = userInfo.get("icon") == JSONObject.NULL ? null : (String) userInfo.get("icon");
                            String userName = userInfo.get("userName") == JSONObject.NULL ? null : (String) userInfo.get("userName");
                            String signature = userInfo.get("signature") == JSONObject.NULL ? null : (String) userInfo.get("signature");
                            int ticketCount = (Integer) userInfo.get("ticketCount");

                            if (TextUtils.isEmpty(icon))
                            {
                                imgPath = null;
                            }
                            else
                            {
                                // A relative icon name is turned into a full URL under the image
                                // path of the service base address.
                                imgPath = Define.BASEADDR + "FileManagerService/img/" + icon;
                            }
                            if (!TextUtils.isEmpty(userName))
                            {
                                nickName = userName;
                            }
                            if (!TextUtils.isEmpty(signature))
                            {
                                sign = signature;
                            }
                            money = ticketCount;
                        }

                        // Copied into final locals because the anonymous Runnable below can only
                        // capture final values.
                        final String finalImgPath = imgPath;
                        final String finalNickName = nickName;
                        final String finalSign = sign;
                        final int finalMoney = money;

                        MainActivity.mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // An empty URL falls back to the bundled default portrait instead
                                // of asking ImageLoader to load nothing.
                                if (TextUtils.isEmpty(finalImgPath))
                                {
                                    mPortrait.setImageResource(R.drawable.initial_portrait);
                                }
                                else
                                {
                                    ImageLoader.getInstance().displayImage(finalImgPath, mPortrait, Define.getDisplayImageOptions());
                                }
                                mNameShow.setText(finalNickName);
                                mSignShow.setText(finalSign);
                                // The ticket count is shown with a unit suffix, so 5 becomes "5张".
                                mMoney.setText(finalMoney + "张");
                            }
                        });
                    }
                }
                catch (NetConnectionException e)
                {
                    // Failures are only logged; the screen keeps its initial content.
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Switches to edit mode by hiding the display texts and pre-filling the edit boxes with what
     * is shown, so saving without changes keeps the old values; a visible mSave is what onClick
     * later uses to detect unsaved edits.
     */
    private void changeToEditState()
    {
        mEdit.setVisibility(View.GONE);
        mSave.setVisibility(View.VISIBLE);
        mChangePortrait.setClickable(true);
        mNameEdit.setVisibility(View.VISIBLE);
        mNameEdit.setText(mNameShow.getText().toString());
        mNameShow.setVisibility(View.GONE);
        mSignEdit.setVisibility(View.VISIBLE);
        mSignEdit.setText(mSignShow.getText().toString());
        mSignShow.setVisibility(View.GONE);
    }

    /**
     * Reverse of changeToEditState: copies the edited text back into the display views without
     * contacting the server, which happens only on back.
     */
    private void returnToInitialState()
    {
        mSave.setVisibility(View.GONE);
        mEdit.setVisibility(View.VISIBLE);
        mChangePortrait.setClickable(false);
        mNameShow.setVisibility(View.VISIBLE);
        mNameShow.setText(mNameEdit.getText().toString());
        mNameEdit.setVisibility(View.GONE);
        mSignShow.setVisibility(View.VISIBLE);
        mSignShow.setText(mSignEdit.getText().toString());
        mSignEdit.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        // Back button: the upload always happens here, either after confirmation when edit mode is
        // still open, or directly otherwise.
        case R.id.lastButton:
            // A visible save button means edit mode is still active and the edits have not been
            // copied into the display views.
            if (mSave.getVisibility() == View.VISIBLE)
            {
                // Confirming saves and finishes, unless the name or signature is empty; cancelling
                // (null listener) only closes the dialog and leaves the screen in edit mode.
                new AlertDialog.Builder(this).setCancelable(false).setMessage("修改内容尚未保存，确定要保存修改吗？").setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Read from the edit boxes, not the display views, because the edits were
                        // never committed; they are read before the thread starts so the worker
                        // never touches views.
                        final String userName = mNameEdit.getText().toString();
                        final String signature = mSignEdit.getText().toString();
                        // The same non-empty check as the save button.
                        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(signature))
                        {
                            Toast.makeText(PersonalInfoShow.this, "信息不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Kept in a field so the worker's UI callback can dismiss it.
                        mProgressDialog = ProgressDialog.show(PersonalInfoShow.this, "", "保存中...");

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // The file is uploaded only when it exists and a crop
                                    // succeeded in this session; otherwise null is passed for the
                                    // picture.
                                    if (file.exists())
                                    {
                                        if (isNewPic)
                                        {
                                            BaseDataService.saveNewPersonalInfoToWeb(GlobalConstantHolder.USER_ID, userName, file.getPath(), signature);
                                        }
                                        else
                                        {
                                            BaseDataService.saveNewPersonalInfoToWeb(GlobalConstantHolder.USER_ID, userName, null, signature);
                                        }
                                    }
                                    else
                                    {
                                        BaseDataService.saveNewPersonalInfoToWeb(GlobalConstantHolder.USER_ID, userName, null, signature);
                                    }
                                    // Dismissal and finish must run on the UI thread; the caller
                                    // receives result code 1.
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            mProgressDialog.dismiss();
                                            setResult(1);
                                            finish();
                                        }
                                    });
                                }
                                catch (NetConnectionException e)
                                {
                                    requestFailed("服务器错误");
                                    e.printStackTrace();
                                }
                                catch (JSONException e)
                                {
                                    requestFailed("Json错误");
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }).setNegativeButton("取消", null).show();

            }
            else
            {
                // The display views already hold the committed values here, so they are sent even
                // if nothing changed.
                final String userName = mNameShow.getText().toString();
                final String signature = mSignShow.getText().toString();

                mProgressDialog = ProgressDialog.show(PersonalInfoShow.this, "", "保存中...");

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Same choice as in the confirmed path: the picture path is passed
                            // only for an existing, freshly cropped file.
                            if (file.exists())
                            {
                                if (isNewPic)
                                {
                                    BaseDataService.saveNewPersonalInfoToWeb(GlobalConstantHolder.USER_ID, userName, file.getPath(), signature);
                                }
                                else
                                {
                                    BaseDataService.saveNewPersonalInfoToWeb(GlobalConstantHolder.USER_ID, userName, null, signature);
                                }
                            }
                            else
                            {
                                BaseDataService.saveNewPersonalInfoToWeb(GlobalConstantHolder.USER_ID, userName, null, signature);
                            }
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    mProgressDialog.dismiss();
                                    setResult(1);
                                    finish();
                                }
                            });
                        }
                        catch (NetConnectionException e)
                        {
                            requestFailed("服务器错误");
                            e.printStackTrace();
                        }
                        catch (JSONException e)
                        {
                            requestFailed("Json错误");
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            break;
        case R.id.edit:
            changeToEditState();
            break;
        case R.id.save:
            // Save only commits locally; an empty name or signature is refused with a toast, and
            // edit mode stays open.
            String userNameS = mNameEdit.getText().toString();
            String signatureS = mSignEdit.getText().toString();

            if (TextUtils.isEmpty(userNameS) || TextUtils.isEmpty(signatureS))
            {
                Toast.makeText(PersonalInfoShow.this, "信息不能为空", Toast.LENGTH_SHORT).show();
            }
            else
            {
                returnToInitialState();
            }
            break;
        case R.id.portrait:
            // Both sources recreate the portrait file empty before launching, so the crop output
            // always lands in a fresh file.
            new AlertDialog.Builder(PersonalInfoShow.this).setTitle("请选择图片来源").setPositiveButton("拍照", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    file = new File(Environment.getExternalStorageDirectory(), "portrait.jpg");
                    try
                    {
                        if (file.exists())
                        {
                            file.delete();
                        }
                        // A createNewFile failure is only logged; the Uri below is built anyway.
                        file.createNewFile();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    // The file is empty now, so an earlier crop is no longer there to upload.
                    isNewPic = false;
                    imageUri = Uri.fromFile(file);

                    // EXTRA_OUTPUT makes the camera write the full photo into the file instead of
                    // returning a thumbnail.
                    Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(camera, Image_CAMERA_CODE);
                }
            }).setNegativeButton("相册", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    file = new File(Environment.getExternalStorageDirectory(), "portrait.jpg");
                    try
                    {
                        if (file.exists())
                        {
                            file.delete();
                        }
                        file.createNewFile();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    // The file is empty now, so an earlier crop is no longer there to upload.
                    isNewPic = false;
                    imageUri = Uri.fromFile(file);

                    // The gallery returns the picked image's Uri in the result data; here imageUri
                    // is used only later as the crop output.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, Image_GALLERY_CODE);
                }
            }).show();
            break;
        case R.id.ticketLay:
            // Opens the ticket list; this screen stays on the back stack.
            Intent intent = new Intent(PersonalInfoShow.this, LookAllTickets.class);
            startActivity(intent);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The cases use literal values matching Image_CAMERA_CODE, Image_GALLERY_CODE and
        // CROP_REQUEST_CODE; only RESULT_OK is handled, so a cancelled capture, pick or crop does
        // nothing.
        switch (requestCode)
        {
        case 0:
            if (resultCode == RESULT_OK)
            {
                // Crops to a square 250 by 250 image (aspect 1:1) and writes it back over the same
                // file the camera filled.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(imageUri, "image/*");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 250);
                intent.putExtra("outputY", 250);
                intent.putExtra("scale", true);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, CROP_REQUEST_CODE);
            }
            break;
        case 1:
            if (resultCode == RESULT_OK)
            {
                Intent intent = new Intent("com.android.camera.action.CROP");
                // The crop input is the gallery's Uri and the output is the portrait file.
                intent.setDataAndType(data.getData(), "image/*");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 250);
                intent.putExtra("outputY", 250);
                intent.putExtra("scale", true);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, CROP_REQUEST_CODE);
            }
            break;
        case 2:
            if (resultCode == RESULT_OK)
            {
                // Reads the cropped image from the fixed path rather than from the result data, so
                // this relies on the crop having written to imageUri.
                File file = new File(Environment.getExternalStorageDirectory(), "portrait.jpg");
                String path = file.getPath();
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                mPortrait.setImageBitmap(bitmap);

                // Marks the file for upload on the next save.
                isNewPic = true;
            }
            break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Keeps the shared activity list in step with onCreate.
        GlobalConstantHolder.allActivities.remove(this);
        if (mBitmap != null)
        {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /** 请求失败时关闭进度框，并提示原因 */
    private void requestFailed(final String msg)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mProgressDialog.dismiss();
                Toast.makeText(PersonalInfoShow.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
