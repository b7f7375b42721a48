/*
 * Shows a user's profile screen: name, page-read counts, badge, horizontal lists of book progress
 * and reviews, a weekly bar chart, and a profile picture that can be replaced. onCreate obtains
 * the ProfileViewModel. onViewCreated reads the user id and login key from the arguments, asks the
 * view model to load, attaches the list adapters and observes the profile and picture LiveData,
 * which feed showProfile and the picture view. Tapping the picture runs openCamera, and its
 * chooser result comes back to onActivityResult as a file that is uploaded through the view model.
 * photoUri links those two steps and is saved across recreation.
 */
package com.bramelia.android.profile;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.AppStyles;
import com.bramelia.android.IdResources;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.binding.ActivityUserProfileBinding;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.loginhelper.LoginHelper;
import com.bramelia.android.profile.model.ProfileResponse;

import com.github.mikephil.charting.data.BarEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {
    /**
     * The hosting screen, cast in onCreateView; the logout menu passes it to LoginHelper.
     */
    private BooklistActivity activity;
    /**
     * Valid only between onCreateView and onDestroyView, and set to null afterwards so the
     * destroyed views are not held.
     */
    private ActivityUserProfileBinding binding;
    private int userId;
    /**
     * Where the camera is told to write its capture; set in openCamera and read back in
     * onActivityResult.
     */
    private Uri photoUri;
    private ProfileViewModel viewModel;
    private Toolbar toolbar;
    /**
     * Token from the LOGIN_KEY argument, sent with the profile load and with every picture upload.
     */
    private String loginKey;
    /**
     * Created with the fragment rather than the view, so the same adapter instances are reattached
     * each time the view is rebuilt.
     */
    final BookAdapter bookProgressAdapter = new BookAdapter();
    final ReviewsAdapter reviewsAdapter = new ReviewsAdapter();

    /**
     * Fills the screen from one profile value and runs on every emission of the profile LiveData.
     */
    private void showProfile(ProfileResponse profileResponse) {
        Log.d("UserProfile", "onChanged: " + profileResponse);
        // With no profile, both empty-state texts show the internet-required message and the badge
        // is hidden. The picture also stays unclickable, since its listener is only set further
        // down.
        if (profileResponse == null) {
            binding.readingAnalyticsTextView.setText(StringIds.internet_required);
            binding.bookReviewsEmptyTV.setText(StringIds.internet_required);
            binding.badgeIconCardView.setVisibility(View.INVISIBLE);
            binding.readingAnalyticsTextView.setVisibility(View.VISIBLE);
            binding.bookReviewsEmptyTV.setVisibility(View.VISIBLE);
            return;
        }
        binding.profileCircleImageView.setOnClickListener(v -> openCamera());
        // The badge icon is loaded with a circle crop into its own view; getBadge must return
        // non-null here, as it is dereferenced directly.
        com.bumptech.glide.Glide.with(this).load(profileResponse.getBadge().getIcon()).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(binding.badgeIconImageView);
        binding.badgeIconCardView.setVisibility(View.VISIBLE);
        /**This part deals with reading activity*/
        if (!profileResponse.getBookProgress().isEmpty()) {
            // The empty text is hidden only when there is at least one book; the list itself is
            // filled through the adapter.
            binding.readingAnalyticsTextView.setVisibility(View.INVISIBLE);
            bookProgressAdapter.setBooks(profileResponse.getBookProgress());
        } else {
            //Show empty textview text
            binding.readingAnalyticsTextView.setText(StringIds.start_reading_to_show_progress);
            binding.readingAnalyticsTextView.setVisibility(View.VISIBLE);
        }

        /*This part deals with reviews*/
        if (!profileResponse.getReviews().isEmpty()) {
            binding.bookReviewsEmptyTV.setVisibility(View.INVISIBLE);
            reviewsAdapter.setReviews(profileResponse.getReviews());
        } else {
            //Show Empty Textview
            binding.bookReviewsEmptyTV.setText(StringIds.review_your_first_book_now);
            binding.bookReviewsEmptyTV.setVisibility(View.VISIBLE);
        }
        //Set all other textviews
        binding.nameTextView.setText(profileResponse.getFullname());
        binding.usernameTextView.setText(profileResponse.getUsername());
        // Counts are ints, so they go through String.valueOf; an int passed to setText would be
        // looked up as a string resource id instead.
        binding.todayValueTextView.setText(String.valueOf(profileResponse.getTodayPageReads()));
        binding.monthDaysValueTextView.setText(String.valueOf(profileResponse.getMonthPageReads()));
        binding.lifetimeValueTextView.setText(String.valueOf(profileResponse.getLifetimePageReads()));
        binding.badgeTextView.setText(profileResponse.getBadge().getText());

        //Weekly data entries and labels for bar chart
        List<BarEntry> entries = new ArrayList<>();
        List<String> weeks = new ArrayList<>();
        // Bar x positions are list indexes, not week numbers. A report for weeks 10, 11 and 12
        // gives bars at x = 0, 1 and 2 with labels "10", "11" and "12", kept in the same order so
        // that label i belongs to bar i.
        for (int i = 0; i < profileResponse.getWeeklyReport().size(); i++) {
            entries.add(new BarEntry(i, profileResponse.getWeeklyReport().get(i).getProgress()));
            weeks.add(String.valueOf(profileResponse.getWeeklyReport().get(i).getWeekNo()));
        }
        com.github.mikephil.charting.data.BarDataSet weeklyDataSet = new com.github.mikephil.charting.data.BarDataSet(entries, "Pages read by week");
        weeklyDataSet.setColor(Color.rgb(0xA0, 0xDC, 0xB2));
        weeklyDataSet.setDrawValues(false);
        com.github.mikephil.charting.data.BarData barData = new com.github.mikephil.charting.data.BarData(weeklyDataSet);
        // Each bar takes 0.9 of the 1.0 step between x positions, leaving a small gap between
        // bars.
        barData.setBarWidth(0.9f);

        // Pads the x range by half a bar on each side so the first and last bars are not cut off.
        binding.chart.setFitBars(true);
        //Set week labels, white color for Elibrea
        binding.chart.getXAxis().setValueFormatter(new UserProfile.DateLabelFormatter(weeks));
        binding.chart.getLegend().setTextColor(Color.GRAY);
        binding.chart.getAxisLeft().setTextColor(Color.GRAY);
        binding.chart.getXAxis().setTextColor(Color.GRAY);
        // For one app name, the gray text set above is overridden with white, so this check must
        // come after the gray defaults.
        if (getString(StringIds.app_name).equalsIgnoreCase("ELIB eReader")) {
            binding.chart.getXAxis().setTextColor(Color.WHITE);
            binding.chart.getAxisLeft().setTextColor(Color.WHITE);
            binding.chart.getLegend().setTextColor(Color.WHITE);
        }

        binding.chart.getXAxis().setGridColor(Color.LTGRAY);
        binding.chart.getAxisRight().setGridColor(Color.LTGRAY);
        binding.chart.getAxisLeft().setGridColor(Color.LTGRAY);
        // Only the left axis shows labels.
        binding.chart.getAxisRight().setEnabled(false);
        binding.chart.setDescription(null);
        // Data is set after all styling, and invalidate forces a redraw with the new entries.
        binding.chart.setData(barData);
        binding.chart.notifyDataSetChanged();
        binding.chart.invalidate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The observers in onViewCreated stop with the view, so no callback reaches binding after
        // it is cleared here.
        binding = null;
    }

    public void showLogoutMenu(View v) {
        // The themed wrapper gives the popup the app's popup style; it anchors to the view passed
        // in, which is the toolbar when opened from setupToolbar.
        PopupMenu popup = new PopupMenu(new androidx.appcompat.view.ContextThemeWrapper(activity, AppStyles.PopMenu), v);
        popup.getMenuInflater().inflate(MenuIds.booklist_drawer_menu_logout, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Logout and deactivate both hand off to LoginHelper with the hosting activity.
                // Returning true marks every click as handled, including clicks on other items.
                if (item.getItemId() == IdResources.booklist_drawer_logout_menu_logout) {
                    LoginHelper.confirmLogout(activity);
                }
                else if(item.getItemId() == IdResources.booklist_drawer_logout_menu_deactivate){
                    LoginHelper.confirmDeactivate(activity, activity.account);
                }
                return true;
            }
        });

        popup.show();
    }

    private void openCamera() {
        // The capture goes to a new file under MyDir in external storage. The name is "img" plus
        // the current time in milliseconds plus ".jpg", so each call gets a fresh file.
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + "MyDir" + File.separator);
        root.mkdirs();
        final String fname = "img" + System.currentTimeMillis() + ".jpg";
        final File imageFile = new File(root, fname);
        // Stored in the field before any intent is built, since the camera writes here and
        // onActivityResult reads from it.
        photoUri = Uri.fromFile(imageFile);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = requireContext().getPackageManager();

        // One explicit intent per installed camera app, each carrying EXTRA_OUTPUT so the
        // full-size picture lands at photoUri instead of coming back as a thumbnail.
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setAction(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        // Request code 2 is matched in onActivityResult. The gallery pick is the chooser's main
        // intent, and the camera apps appear as extra entries in the same list.
        startActivityForResult(chooserIntent, 2);
    }

    private void setupToolbar() {
        // Lowercased so the switch below matches app names regardless of case.
        String appName = getResources().getString(StringIds.app_name).toLowerCase();
        toolbar = getActivity().findViewById(IdResources.toolbar);
        // The toolbar belongs to the activity and may still hold another screen's items, so its
        // menu is cleared before the profile menu is inflated.
        if (toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
        }
        toolbar.setTitle(getString(StringIds.drawer_str_profile));
        toolbar.inflateMenu(MenuIds.menu_profile);
        // For one app name the beacon item is hidden; every other name keeps the full menu.
        switch (appName) {
            case "kpm":
                toolbar.getMenu().findItem(IdResources.booklist_home_menu_beacon).setVisible(false);
            default:
                break;
        }
        toolbar.setOnMenuItemClickListener(item -> {
            Log.d("ProfileFragment", "onNavigationItemSelected: " + getResources().getString(StringIds.app_name));

            // Only the logout item is acted on, and the popup anchors to the toolbar.
            if (item.getItemId() == IdResources.profile_item_logout) {
                showLogoutMenu(toolbar);
            }
            return true;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be hosted by a BooklistActivity; any other host fails this cast.
        activity = (BooklistActivity) getActivity();
        binding = ActivityUserProfileBinding.inflate(inflater, container, false);
        return binding.getRootView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ProfileFragment", "onActivityResult: reqcode: " + requestCode);
        // Cancelled or failed picks upload nothing, and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                final boolean isCamera;
                // A null intent, one with no data, or one whose action is image capture counts as a
                // camera result. An intent with data and without an action counts as a gallery pick.
                if (data == null || data.getData() == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }
                if (isCamera) {
                    File file = new File(URI.create(photoUri.toString()));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The capture is decoded at 16 bits per pixel and rewritten as JPEG at quality
                    // 100 over the same file, so the camera's output is re-encoded before upload.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    try {
                        Bitmap bitmap;
                        try (FileInputStream inFile = new FileInputStream(file)) {
                            bitmap = BitmapFactory.decodeStream(inFile, null, options);
                        }
                        // Reading finishes and its stream closes before the file is opened for
                        // writing, because opening the output stream truncates it.
                        try (OutputStream outFile = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outFile);
                            outFile.flush();
                        }
                        bitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    viewModel.uploadPicture(file,loginKey);
                } else {
                    try {
                        // A gallery pick arrives as a content Uri, so its stream is copied into a
                        // new MyDir file, named the same way as in openCamera, before that file is
                        // uploaded.
                        File root = new File(Environment.getExternalStorageDirectory() + File.separator + "MyDir" + File.separator);
                        root.mkdirs();
                        final String fname = "img" + System.currentTimeMillis() + ".jpg";
                        final File imageFile = new File(root, fname);
                        Log.d("ProfileFragment", "onActivityResult: File created " + imageFile.getPath() + " data " + data.getData());
                        StreamUtils.copyStreamToFile(requireContext().getContentResolver().openInputStream(data.getData()), imageFile);
                        viewModel.uploadPicture(imageFile,loginKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        setupToolbar();

        // Bundle contains UID and LoginKey
        userId = getArguments().getInt("UID");
        loginKey = getArguments().getString("LOGIN_KEY");

        // Loading starts before the observers are attached; LiveData still delivers the latest
        // value when observe is called below.
        viewModel.loadProfile(userId, loginKey);

        // The missing permissions are requested together, as only one request can run at a time.
        List<String> missingPermissions = new ArrayList<>();
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!missingPermissions.isEmpty()) {
            // Only the permissions still missing are requested; when all are granted, no dialog
            // appears.
            requestPermissions(missingPermissions.toArray(new String[0]), 431);
        }

        // Both lists scroll horizontally.
        binding.booksRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        binding.reviewsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        binding.booksRecyclerView.setAdapter(bookProgressAdapter);
        binding.reviewsRecyclerView.setAdapter(reviewsAdapter);
        // Observers are tied to the view lifecycle, so they stop when the view is destroyed and
        // binding is cleared.
        viewModel.getProfileData().observe(getViewLifecycleOwner(), profile -> {
            showProfile(profile);
        });

        viewModel.getPictureData().observe(getViewLifecycleOwner(), picture -> {
            // A null picture value leaves the current image in place.
            if (picture != null) {
                Log.d("ProfileFragment", "onCreate: ImageResponse OnChanged " + picture.getPhoto());
                // The picture is loaded with a circle crop, and DiskCacheStrategy.ALL keeps both
                // the downloaded image and the cropped result on disk.
                com.bumptech.glide.Glide
                        .with(this)
                        .load(new QueryStrippingGlideUrl(picture.getPhoto()))
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                        .into(binding.profileCircleImageView);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the same view model and its loaded data survive
        // configuration changes.
        viewModel = new androidx.lifecycle.ViewModelProvider(this).get(ProfileViewModel.class);
        // The capture path is kept across a recreation, so a camera result that arrives after it
        // still finds the picture.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a camera result delivered after recreation can still find the file;
        // onCreate reads it back.
        outState.putParcelable("photoUri", photoUri);
    }
}
