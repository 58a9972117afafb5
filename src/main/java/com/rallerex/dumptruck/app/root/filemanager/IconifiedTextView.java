package com.rallerex.dumptruck.app.root.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallerex.dumptruck.app.R;

/** The layout used to display the files and folders as a list */
public class IconifiedTextView extends LinearLayout {
    /** The views which will make up each list item */
    private final ImageView iconImageView;
    private final TextView labelTextView;

    public final CheckBox mcheckBox;

    private ImageView upArrowImageView;


    /** Constructor */
    public IconifiedTextView(Context context, IconifiedText aIconifiedText) {
        super(context);
        /* Inflate the layout associated with this view at runtime */
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to root makes the inflated children part of this LinearLayout. The
        // findViewById calls below therefore search this view, and filelist_item must contain all
        // four ids.
        inflater.inflate(R.layout.filelist_item, this, true);

        /* Get references to views within the layout */
        iconImageView = (ImageView) findViewById(R.id.icon);
        labelTextView = (TextView) findViewById(R.id.text);
        mcheckBox = (CheckBox) findViewById(R.id.selectFile);
        upArrowImageView = (ImageView) findViewById(R.id.up_arrow);
    }

    public void selectFile() {
        mcheckBox.setChecked(true);
    }

    public void deSelectFile() {
        mcheckBox.setChecked(false);
    }

    public void showCheckBox() {
        mcheckBox.setVisibility(View.VISIBLE);
    }

    public void hideCheckBox() {
        mcheckBox.setVisibility(View.GONE);
    }

    /** Set the name of the file or folder to be
     * displayed alongside the icon */
    public void setText(String words) {
        labelTextView.setText(words);

        /* We need to modify the size of the ThumbnailProvider
         * image's views after been drawn here,
         * because at the time the setter function
         * is called the dimensions are always zero */
        int desiredHeight = getHeight();
        // getHeight returns 0 until this row has been laid out. The thumbnail height is therefore
        // only updated on calls made after the first layout pass.
        if (desiredHeight > 0) {
            ThumbnailProvider.setThumbnailHeight(desiredHeight);
        }
    }

    /** Set the graphic to be displayed as the file/folder's icon */
    public void setIcon(Drawable icon) {
            iconImageView.setImageDrawable(icon);

    }

    public void toggleUpArrow(boolean show) {
        // Exactly one of the icon and the up arrow is visible at a time. The hidden one is set to
        // GONE so it takes no space in the row.
        if (show) {
            iconImageView.setVisibility(GONE);
            upArrowImageView.setVisibility(VISIBLE);
        } else {
            iconImageView.setVisibility(VISIBLE);
            upArrowImageView.setVisibility(GONE);
        }
    }
}
