/*
 * Dialog where the reader changes the book's font face, alignment, text size, line spacing and
 * color theme, each saved at once through activity.bookModel for the current user. onCreateView
 * sizes and positions the dialog, loads the stored FontSetting, then each setup method seeds a
 * control and its field from it and attaches a listener. Every listener saves the new value, calls
 * refreshPagerIfChanged, and only then stores the value in its field, so the fields hold what was
 * last applied to the pager. refreshPagerIfChanged reads all five stored values back and calls
 * activity.refreshPager when any differs from its field.
 */
package com.bramelia.android.reader.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bramelia.android.BoolIds;
import com.bramelia.android.ColorIds;
import com.bramelia.android.DimenRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.FontSetting;

public class FontSettingsFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Only used in onCreateView to place the dialog next to it.
     */
    private View anchorView;
    private ReaderActivity activity;
    /**
     * The five fields below hold the value last applied to the pager for each setting;
     * refreshPagerIfChanged compares them with storage.
     */
    private float lineSpacing;
    private int textSizePercent;
    private int theme;
    private int textAlign;
    private int fontFace;
    /**
     * Loaded in onCreateView before any setup method runs; each setup method reads its starting
     * value from it.
     */
    private FontSetting fontSettings;

    public FontSettingsFragment(View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * The stored face value is used directly as the spinner position, and the chosen position
     * itself is what gets saved.
     */
    private void setupFaceSpinner(View v) {
        Spinner spinnerFace = v.findViewById(IdResources.reader_fragment_font_spinner_face);
        fontFace = fontSettings.fontFace;
        spinnerFace.setSelection(fontFace);
        spinnerFace.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                activity.bookModel.saveFontFace(activity, activity.currentUser.username, position);
                refreshPagerIfChanged();
                // The field is updated only after refreshPagerIfChanged, so the comparison still holds
                // the old value and sees the change. Updating it first would make every value
                // match and skip the refresh.
                fontFace = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Same pattern as the face spinner: the stored align value is the spinner position, and a new
     * position is saved, checked against the old field, then stored.
     */
    private void setupAlignSpinner(View v) {
        Spinner spinnerAlign = v.findViewById(IdResources.reader_fragment_font_spinner_align);
        textAlign = fontSettings.align;
        spinnerAlign.setSelection(textAlign);
        spinnerAlign.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                activity.bookModel.saveFontAlign(activity, activity.currentUser.username, position);
                refreshPagerIfChanged();
                textAlign = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setupSizeSeekBar(View v) {
        SeekBar sbSize = v.findViewById(IdResources.reader_fragment_font_seekBar_size);
        final TextView textSize = v.findViewById(IdResources.reader_fragment_font_textView_size);
        // Progress 0 to 27 maps to 30 % to 300 % in steps of 10: size = progress * 10 + 30.
        sbSize.setMax(27);
        textSizePercent = fontSettings.size;
        // Inverse mapping with integer division: 100 % gives 100 / 10 - 3 = 7; a stored 105 % also
        // gives 7, the position for 100 %.
        sbSize.setProgress((textSizePercent / 10) - 3);

        // The label shows the stored value itself; the listener is attached after setProgress, so
        // setting the start position does not rewrite it.
        textSize.setText(textSizePercent + " %");
        sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates only the label while dragging; nothing is saved until the touch ends.
                textSize.setText(((progress * 10) + 30) + " %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 7 saves 100 and progress 27 saves 300.
                int newSize = (seekBar.getProgress() * 10) + 30;
                activity.bookModel.saveFontSize(activity, activity.currentUser.username, newSize);
                refreshPagerIfChanged();
                textSizePercent = newSize;
            }
        });
    }

    private void setupSpacingSeekBar(View v) {
        SeekBar sbSpace = v.findViewById(IdResources.reader_fragment_font_seekbar_space);
        final TextView textSpace = v.findViewById(IdResources.reader_fragment_font_textView_space);
        // Progress 0 to 5 maps to spacing 0.5 to 3.0 in steps of 0.5: spacing = progress / 2 +
        // 0.5.
        sbSpace.setMax(5);
        lineSpacing = fontSettings.lineSpacing;
        // Inverse mapping, truncated toward zero: 1.5 gives (1.5 - 0.5) * 2 = 2, and 0.5 gives 0.
        sbSpace.setProgress((int) ((lineSpacing - 0.5) * 2.0));

        // Values below 1, that is the 0.5 step, read as Auto; otherwise the float is shown as Java
        // prints it, such as 1.5.
        textSpace.setText(lineSpacing < 1f ? "Auto" : lineSpacing + "");
        sbSpace.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is the 0.5 step and is labeled Auto, matching the check used for the
                // stored value.
                textSpace.setText(progress == 0 ? "Auto" : ((progress / 2.0f) + 0.5f) + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved as a number even for Auto: progress 0 stores 0.5.
                float newSpacing = (seekBar.getProgress() / 2.0f) + 0.5f;
                activity.bookModel.saveFontSpacing(activity, activity.currentUser.username, newSpacing);
                refreshPagerIfChanged();
                lineSpacing = newSpacing;
            }
        });
    }

    private void setupThemeButtons(View v) {
        Button whiteButton = v.findViewById(IdResources.reader_fragment_font_button_themeWhite);
        Button blackButton = v.findViewById(IdResources.reader_fragment_font_button_themeBlack);
        Button sepiaButton = v.findViewById(IdResources.reader_fragment_font_button_themeSepia);
        // Theme codes are 0 white, 1 black, 2 sepia; any other code leaves all three backgrounds
        // as they are.
        theme = fontSettings.theme;
        selectTheme(theme, whiteButton, blackButton, sepiaButton);

        // Each theme button saves its code, marks its own parent, refreshes and only then updates
        // the field, the same order the other controls use.
        whiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.bookModel.saveFontTheme(activity, activity.currentUser.username, 0);
                selectTheme(0, whiteButton, blackButton, sepiaButton);
                refreshPagerIfChanged();
                theme = 0;
            }
        });

        blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.bookModel.saveFontTheme(activity, activity.currentUser.username, 1);
                selectTheme(1, whiteButton, blackButton, sepiaButton);
                refreshPagerIfChanged();
                theme = 1;
            }
        });

        sepiaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.bookModel.saveFontTheme(activity, activity.currentUser.username, 2);
                selectTheme(2, whiteButton, blackButton, sepiaButton);
                refreshPagerIfChanged();
                theme = 2;
            }
        });
    }

    /**
     * Returns early only if each of the five stored values equals its field. Because callers save
     * first and update the field afterwards, a changed setting differs from its field and triggers
     * activity.refreshPager, while re-choosing the current value finds every pair equal and skips
     * the refresh.
     */
    private void refreshPagerIfChanged() {
        if (fontFace == activity.bookModel.getFontFace(activity, activity.currentUser.username)
                && textAlign == activity.bookModel.getFontAlign(activity, activity.currentUser.username)
                && textSizePercent == activity.bookModel.getFontSize(activity, activity.currentUser.username)
                && lineSpacing == activity.bookModel.getLineSpacing(activity, activity.currentUser.username)
                && theme == activity.bookModel.getFontTheme(activity, activity.currentUser.username)) {
            return;
        }
        activity.refreshPager();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The host must be a ReaderActivity, or the cast fails; every control reaches bookModel
        // and currentUser through it.
        activity = (ReaderActivity) getActivity();
        View v = inflater.inflate(LayoutIds.reader_fragment_font, container);
        // Window features must be requested before the dialog's content is set, which the
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        AppUtils.positionDialogAtView(getDialog(), anchorView);
        View root = v.findViewById(IdResources.reader_fragment_font_layout_root);
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        // Without portrait_only the root takes half the decor width and the full decor height
        // minus a gap at top and bottom.
        if (!getResources().getBoolean(BoolIds.portrait_only)) {
            lp.width = getActivity().getWindow().getDecorView().getWidth() / 2;
            lp.height = getActivity().getWindow().getDecorView().getHeight() - (int) getResources().getDimension(DimenRes.reader_dialogfragment_gap) * 2;
        } else {
            // With portrait_only it takes the full width minus half a gap and the height minus one
            // gap; the cast binds before the division, so a 40.5 px gap gives 40 / 2 = 20 px.
            lp.width = getActivity().getWindow().getDecorView().getWidth() - (int) getResources().getDimension(DimenRes.reader_dialogfragment_gap) / 2;
            lp.height = getActivity().getWindow().getDecorView().getHeight() - (int) getResources().getDimension(DimenRes.reader_dialogfragment_gap);
        }
        root.setLayoutParams(lp);
        // Must come before the setup calls, which all read fontSettings.
        fontSettings = activity.bookModel.getFontSettings(activity, activity.currentUser.username);
        setupFaceSpinner(v);
        setupAlignSpinner(v);
        setupSizeSeekBar(v);
        setupSpacingSeekBar(v);
        setupThemeButtons(v);
        return v;
    }

    @Override
    public void onPause() {
        activity.bringToFrontInLockdown();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // A dim amount of 0 leaves the reader behind the dialog undarkened; it is set after
        // super.onStart has shown the dialog.
        windowParams.dimAmount = 0f;
        window.setAttributes(windowParams);
    }


    /**
     * Marks the parent of the button for {@code theme} (0 white, 1 black, 2 sepia)
     * and clears the backgrounds of the other two.
     */
    private void selectTheme(int theme, Button whiteButton, Button blackButton, Button sepiaButton) {
        switch (theme) {
            case 0:
                ((View) whiteButton.getParent()).setBackgroundColor(ContextCompat.getColor(activity, ColorIds.secondary));
                clearBackground((View) blackButton.getParent());
                clearBackground((View) sepiaButton.getParent());
                break;
            case 1:
                ((View) blackButton.getParent()).setBackgroundColor(ContextCompat.getColor(activity, ColorIds.secondary));
                clearBackground((View) whiteButton.getParent());
                clearBackground((View) sepiaButton.getParent());
                break;
            case 2:
                ((View) sepiaButton.getParent()).setBackgroundColor(ContextCompat.getColor(activity, ColorIds.secondary));
                clearBackground((View) blackButton.getParent());
                clearBackground((View) whiteButton.getParent());
                break;
            default:
                break;
        }
    }

    /**
     * Removes the background with setBackground on Jelly Bean and later, and with the older
     * setBackgroundDrawable below it.
     */
    public static void clearBackground(View v) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(null);
        } else
            v.setBackgroundDrawable(null);
    }

    /**
     * Same as calling the constructor; the anchor is held in a field, not in fragment arguments.
     */
    public static FontSettingsFragment newInstance(View anchor) {
        return new FontSettingsFragment(anchor);
    }
}
