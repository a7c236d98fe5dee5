/*
 * Builds a full-screen popup where the user picks an avatar from up to eight built-in pictures,
 * takes a new photo with the camera, or chooses an image from the gallery. The base constructor
 * calls initView, which inflates the layout, fills the picture slots from initList and wires each
 * button. Each choice first reports to the shared listener and then closes the popup. Camera and
 * gallery choices also start an activity for result on the host activity, using different request
 * codes.
 */
package com.belteZa.widget;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.ImageUtil;

import java.io.File;
import java.util.List;

public class TelphoneIcon8PicWithPhotoPopMenu extends TelphoneIconPopMenuBase {

    /**
     * 构造器
     */
    public TelphoneIcon8PicWithPhotoPopMenu(WaitDialogActivity activity, IconSelectedListener listener,
                                            List<Object[]> initList) {
        super(activity, listener, initList);
    }

    @Override
    public void initView(List<Object[]> initList) {
        View view = activity.getLayoutInflater().inflate(R.layout.telphoneicon8picwithphoto_popmenu_view,
                null);
        // The popup covers the whole window, so the outer area of the layout around the dialog
        // body becomes the touch target for closing it.
        pop = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        pop.setOutsideTouchable(false);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);

        // A click that reaches the root view, outside the dialog body, closes the popup.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Swallow clicks on the dialog body so they don't close the popup
        View dlgView = view.findViewById(R.id.popdialog);
        dlgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Caps the slot count at the eight headpic views. A list of 5 fills headpic1 to headpic5
        // and leaves the other three as the layout defines them. A list of 12 uses only its first
        // 8 entries.
        int c = 8;
        if (initList.size() <= 8) {
            c = initList.size();
        }

        for (int i = 0; i < c; i++) {
            // Each entry must hold an Integer icon code at index 0 and an Integer drawable
            // resource id at index 1, or the casts throw.
            final Object[] obj = initList.get(i);
            final int value = (Integer) obj[0];
            final int picRes = (Integer) obj[1];
            LinearLayout headPicLL = null;

            if (i == 0) {
                headPicLL = (LinearLayout) view.findViewById(R.id.headpic1);
            } else if (i == 1) {
                headPicLL = (LinearLayout) view.findViewById(R.id.headpic2);
            } else if (i == 2) {
                headPicLL = (LinearLayout) view.findViewById(R.id.headpic3);
            } else if (i == 3) {
                headPicLL = (LinearLayout) view.findViewById(R.id.headpic4);
            } else if (i == 4) {
                headPicLL = (LinearLayout) view.findViewById(R.id.headpic5);
            } else if (i == 5) {
                headPicLL = (LinearLayout) view.findViewById(R.id.headpic6);
            } else if (i == 6) {
                headPicLL = (LinearLayout) view.findViewById(R.id.headpic7);
            } else if (i == 7) {
                headPicLL = (LinearLayout) view.findViewById(R.id.headpic8);
            }


            if (headPicLL != null) {
                // Expects the first child of each slot layout to be the ImageView that shows the
                // picture.
                ImageView headPicIV = (ImageView) headPicLL.getChildAt(0);
                headPicLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The code is passed on as a string, so an entry with code 3 reports "3".
                        listener.onSystemIconSelected("" + value);
                        dismiss();
                    }
                });
                headPicIV.setImageResource(picRes);
            }
        }


        view.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // Photos land in <external storage>/belteZa/local; a .nomedia file is
                    // created only when the directory is first made.
                    String projectPath = Environment.getExternalStorageDirectory() + "/belteZa/local";
                    File dirfile = new File(projectPath);
                    if (!dirfile.exists()) {
                        dirfile.mkdirs();
                        ImageUtil.makeNomediaFile(dirfile);
                    }
                    // The current time in milliseconds names the file, for example "<millis>.jpg",
                    // so captures taken at different milliseconds get different names.
                    String photoName = System.currentTimeMillis() + ".jpg";
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(projectPath,
                                    photoName)));
                    // The listener receives the file name before the camera starts under request
                    // code 4, so the caller can record which file the camera will write.
                    listener.onPhoto(photoName);
                    activity.startActivityForResult(intent,
                            4);
                } else {
                    activity.showShortToast(R.string.toast_no_mcard);
                }
                // Runs whether or not storage was mounted, so the popup also closes after the
                // toast.
                dismiss();
            }
        });

        view.findViewById(R.id.local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for any image type through ACTION_GET_CONTENT. The host activity receives
                // the pick under request code 3, which differs from the camera's 4.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                listener.onLocal();
                activity.startActivityForResult(intent, 3);
                dismiss();
            }
        });
    }

}
