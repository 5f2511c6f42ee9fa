/*
 * Builds and shows a popup that covers the whole window and promotes a single game. It shows the
 * game's name, description, portrait and landscape images, and a download button, plus a
 * more-games button when areThereAnyMoreGames is true. Images are read from local files whose
 * paths ZenUtils derives from the MD5 of each image URL. The constructor does all of the work. The
 * click listeners share m_window, dismiss it, and report closing, downloading or the switch to the
 * more-games list through native methods. Any exception during setup is printed and caught, so the
 * popup then never appears.
 */
package com.brilano.crosspromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilano.thirdparty.R;
import com.brilano.tortanix.ZenUtils;

public class ZenCrossPromotionMainGameView {
    private Activity m_activity;
    private final boolean m_areThereAnyMoreGames;
    private final ZenCrossPromotionGameInfo m_mainGame;
    /**
     * Stays null until the constructor reaches the PopupWindow creation. The listeners read it
     * only after the popup is shown, so it is set by the time they run.
     */
    private PopupWindow m_window = null;

    public ZenCrossPromotionMainGameView(Activity activity, boolean areThereAnyMoreGames, ZenCrossPromotionGameInfo mainGame,
                                    String defaultButtonImageUrl, String crossPromotedButtonImageUrl,
                                    String downloadButtonText, String moreGamesButtonText) {
        m_activity = activity;
        m_areThereAnyMoreGames = areThereAnyMoreGames;
        m_mainGame = mainGame;
        try {
            LayoutInflater inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If no view with this id exists, root_layout is null. inflate then returns the new
            // layout itself; otherwise it attaches the layout to root_layout and returns
            // root_layout.
            ViewGroup root_layout = (ViewGroup) m_activity.findViewById(R.id.cross_promotion_main_game);
            View view = inflater.inflate(R.layout.cross_promotion_main_game, root_layout);
            // ZenUtils adjusts the system UI visibility of the inflated view before it is shown.
            ZenUtils.setViewSystemUiVisibility(view);

            TextView mainGameName = (TextView) view.findViewById(R.id.cp_main_game_name_text);
            mainGameName.setText(mainGame.getName());
            // getDimensionPixelSize already returns pixels, so the size is applied in
            // COMPLEX_UNIT_PX to avoid scaling it a second time.
            mainGameName.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_activity.getResources().getDimensionPixelSize(R.dimen.main_game_name_text_font_size));

            ((ImageButton) view.findViewById(R.id.cp_main_game_close_button)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Native code is told which game was closed before the popup is dismissed.
                    informCrossPromotionMainGameClosed(m_mainGame.getId());
                    m_window.dismiss();
                }
            });

            TextView mainGameDescription = (TextView) view.findViewById(R.id.cp_main_game_description_text);
            mainGameDescription.setText(mainGame.getDescription());
            mainGameDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_activity.getResources().getDimensionPixelSize(R.dimen.main_game_description_text_font_size));

            // A given layout may contain only one of the portrait and landscape image views, hence
            // the null checks. The path is computed even when the view is absent.
            ImageView mainGameImage = (ImageView) view.findViewById(R.id.cp_main_game_main_image);
            String image = ZenUtils.getFilePath(m_activity, ZenUtils.getMd5(mainGame.getImage()));
            if (mainGameImage != null) {
                // BitmapFactory.decodeFile returns null when the cached file is missing or cannot
                // be decoded, and that leaves the image empty.
                mainGameImage.setImageBitmap(BitmapFactory.decodeFile(image));
            }

            ImageView mainGameLandscapeImage = (ImageView) view.findViewById(R.id.cp_main_game_main_image_land);
            String landscapeImage = ZenUtils.getFilePath(m_activity, ZenUtils.getMd5(mainGame.getImageLandscape()));
            if (mainGameLandscapeImage != null) {
                mainGameLandscapeImage.setImageBitmap(BitmapFactory.decodeFile(landscapeImage));
            }

            LinearLayout hasMoreGamesLayout = (LinearLayout) view.findViewById(R.id.cp_main_game_has_more_games_button_layout);
            LinearLayout hasntMoreGamesLayout = (LinearLayout) view.findViewById(R.id.cp_main_game_hasnt_more_games_button_layout);

            View.OnClickListener onMoreGamesButtonClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // The popup is dismissed first, then native code opens the more-games dialog
                    // with true to say the request came from this view.
                    m_window.dismiss();
                    showCrossPromotionMoreGamesDialog(true);
                }
            };

            View.OnClickListener onDownloadButtonClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // If parsing the link or starting the activity throws, the catch only
                        // prints the exception. The popup stays open and no download is reported.
                        Intent goToLink = new Intent(Intent.ACTION_VIEW, Uri.parse(m_mainGame.getLink()));
                        m_activity.startActivity(goToLink);
                        // The download is reported only after startActivity returns without
                        // throwing.
                        informCrossPromotionMainGameDownloaded(m_mainGame.getId());
                        m_window.dismiss();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // Both button bitmaps are optional. A null or empty URL, or a file that fails to
            // decode, leaves the bitmap null, and the layout's own button image is kept.
            Bitmap defaultBitmap = null;
            Bitmap crossPromotedBitmap = null;
            if (defaultButtonImageUrl != null && !defaultButtonImageUrl.isEmpty()) {
                defaultBitmap = BitmapFactory.decodeFile(ZenUtils.getFilePath(m_activity, ZenUtils.getMd5(defaultButtonImageUrl)));
            }
            if (crossPromotedButtonImageUrl != null && !crossPromotedButtonImageUrl.isEmpty()) {
                crossPromotedBitmap = BitmapFactory.decodeFile(ZenUtils.getFilePath(m_activity, ZenUtils.getMd5(crossPromotedButtonImageUrl)));
            }

            // The native code decides this per game id, and the answer selects the download button
            // image in both branches below.
            boolean hasAMainGameBeenCrossPromoted = hasAMainGameBeenCrossPromoted(mainGame.getId());
            if (m_areThereAnyMoreGames) {
                ImageButton moreGamesButton = (ImageButton) view.findViewById(R.id.cp_main_game_hasmg_moregames_button);
                // The more-games button needs only the cross-promoted bitmap, unlike the download
                // button.
                if (crossPromotedBitmap != null) {
                    moreGamesButton.setImageBitmap(crossPromotedBitmap);
                }
                moreGamesButton.setOnClickListener(onMoreGamesButtonClickListener);

                TextView moreGamesButtonTextView = (TextView) view.findViewById(R.id.cp_main_game_hasmg_moregames_button_text);
                moreGamesButtonTextView.setText(moreGamesButtonText);
                moreGamesButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_activity.getResources().getDimensionPixelSize(R.dimen.main_game_hasmg_more_games_button_text_font_size));

                ImageButton downloadButton = (ImageButton) view.findViewById(R.id.cp_main_game_hasmg_download_button);
                // The image is replaced only when both bitmaps decoded. For example, if the
                // cross-promoted file is missing, the button keeps its layout image even for an
                // already promoted game.
                if (crossPromotedBitmap != null && defaultBitmap != null) {
                    downloadButton.setImageBitmap(hasAMainGameBeenCrossPromoted ? crossPromotedBitmap : defaultBitmap);
                }
                downloadButton.setOnClickListener(onDownloadButtonClickListener);

                TextView downloadButtonTextView = (TextView) view.findViewById(R.id.cp_main_game_hasmg_download_button_text);
                downloadButtonTextView.setText(downloadButtonText);
                downloadButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_activity.getResources().getDimensionPixelSize(R.dimen.main_game_hasmg_download_button_text_font_size));

                // The unused button layout is made INVISIBLE, not GONE, so it still takes up its
                // space in the layout.
                hasntMoreGamesLayout.setVisibility(View.INVISIBLE);
            } else {
                ImageButton downloadButton = (ImageButton) view.findViewById(R.id.cp_main_game_hasntmg_download_button);
                if (crossPromotedBitmap != null && defaultBitmap != null) {
                    downloadButton.setImageBitmap(hasAMainGameBeenCrossPromoted ? crossPromotedBitmap : defaultBitmap);
                }
                downloadButton.setOnClickListener(onDownloadButtonClickListener);

                TextView downloadButtonTextView = (TextView) view.findViewById(R.id.cp_main_game_hasntmg_download_button_text);
                downloadButtonTextView.setText(downloadButtonText);
                downloadButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_activity.getResources().getDimensionPixelSize(R.dimen.main_game_hasntmg_download_button_text_font_size));

                hasMoreGamesLayout.setVisibility(View.INVISIBLE);
            }

            // The popup takes the decor view's current size. If this runs before the decor view is
            // laid out, both values are 0.
            int width = m_activity.getWindow().getDecorView().getWidth();
            int height = m_activity.getWindow().getDecorView().getHeight();

            // Passing true makes the popup focusable, so it receives key input, including the back
            // key handled by ZenUtils below.
            m_window = new PopupWindow(view, width, height, true);
            m_window.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
            // These flags are added to the activity's own window, not to the popup.
            m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            ZenUtils.setViewBackPressedSupport(m_window);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Declared native, so the implementation comes from a native library bound through JNI.
     */
    private static native boolean hasAMainGameBeenCrossPromoted(int mainGameId);

    /**
     * wasCalledByMainGame is passed as true from the more-games click handler above.
     */
    private static native void showCrossPromotionMoreGamesDialog(boolean wasCalledByMainGame);

    private static native void informCrossPromotionMainGameClosed(int mainGameId);

    private static native void informCrossPromotionMainGameDownloaded(int mainGameId);
}
