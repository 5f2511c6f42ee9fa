/*
 * Builds and shows a popup that covers the whole window, with a title, a close button and a
 * scrolling list of promoted games taken from m_moreGames. The inner adapter uses the outer
 * instance's m_inflater, m_activity, m_window and m_moreGames to build each row. Each row has an
 * icon and a download button. The button image depends on whether native code reports that game as
 * already cross-promoted. Closing the popup, or tapping a row's download button, dismisses the
 * popup and reports to native code. Setup errors are printed and caught, and no popup is then
 * shown.
 */
package com.brilano.crosspromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilano.thirdparty.R;
import com.brilano.tortanix.ZenUtils;

public class ZenCrossPromotionMoreGamesView {
    private Activity m_activity;
    private final ZenCrossPromotionGameInfo[] m_moreGames;
    private PopupWindow m_window = null;
    /**
     * Set at the start of the constructor, before the adapter is created, because getView inflates
     * every row with it.
     */
    LayoutInflater m_inflater = null;

    public ZenCrossPromotionMoreGamesView(Activity activity, ZenCrossPromotionGameInfo[] moreGames, String rewardButtonImageUrl, String buttonImageUrl, String downloadButtonText, String titleText, boolean needsAlphaBackground) {
        m_activity = activity;
        m_moreGames = moreGames;

        try {
            m_inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup root_layout = (ViewGroup) m_activity.findViewById(R.id.cross_promotion_more_games);
            View view = m_inflater.inflate(R.layout.cross_promotion_more_games, root_layout);
            // The optional background drawable is applied only when the caller asks for it.
            // Otherwise the layout's own background stays.
            if (needsAlphaBackground) {
                view.setBackgroundDrawable(m_activity.getResources().getDrawable(R.drawable.cpmg_background));
            }
            ZenUtils.setViewSystemUiVisibility(view);

            TextView titleTextView = (TextView) view.findViewById(R.id.cp_more_games_title_text);
            titleTextView.setText(titleText);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_activity.getResources().getDimensionPixelSize(R.dimen.more_game_title_text_font_size));

            ((ImageButton) view.findViewById(R.id.cp_more_games_close_button)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The popup is dismissed before native code is told it closed.
                    m_window.dismiss();
                    informCrossPromotionMoreGamesClosed();
                }
            });

            ListView moreGameList = (ListView) view.findViewById(R.id.cp_more_games_list);
            // The adapter holds the two button image URLs and the button text. It reads the game
            // array from the outer instance.
            ZenCrossPromotionMoreGamesListAdapter moreGamesListAdapter = new ZenCrossPromotionMoreGamesListAdapter(rewardButtonImageUrl, buttonImageUrl, downloadButtonText);
            moreGameList.setAdapter(moreGamesListAdapter);

            int width = m_activity.getWindow().getDecorView().getWidth();
            int height = m_activity.getWindow().getDecorView().getHeight();

            m_window = new PopupWindow(view, width, height, true);
            // Passing true when creating the popup makes it focusable, so it receives the back key
            // handled by ZenUtils.
            m_window.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
            m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            ZenUtils.setViewBackPressedSupport(m_window);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static native boolean hasAMoreGameBeenCrossPromoted(int moreGameId);

    private static native void informCrossPromotionMoreGamesClosed();

    private static native void informCrossPromotionOneOfMoreGamesDownloaded(int moreGameId);

    /**
     * Non-static, so each row can reach the outer popup, activity, inflater and game array.
     */
    private class ZenCrossPromotionMoreGamesListAdapter extends BaseAdapter {
        private final String m_rewardButtonImageUrl;
        private final String m_buttonImageUrl;
        private final String m_downloadButtonText;

        public ZenCrossPromotionMoreGamesListAdapter(String rewardButtonImageUrl, String buttonImageUrl, String downloadButtonText) {
            m_rewardButtonImageUrl = rewardButtonImageUrl;
            m_buttonImageUrl = buttonImageUrl;
            m_downloadButtonText = downloadButtonText;
        }

        public int getCount() {
            // There is one row per array element, so an empty array shows an empty list.
            return m_moreGames.length;
        }

        public Object getItem(int position) {
            return m_moreGames[position];
        }

        public long getItemId(int position) {
            // A row's id is simply its position in m_moreGames.
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            // convertView is not reused, so every call inflates a new row. attachToRoot is false
            // because the ListView adds the row itself.
            View gridCellView = m_inflater.inflate(R.layout.cross_promotion_more_games_item, parent, false);
            final ZenCrossPromotionGameInfo gameInfo = m_moreGames[position];
            ImageView moreGamesItemBackground = (ImageView) gridCellView.findViewById(R.id.cp_more_games_item_background);
            // Drawable.createFromPath returns null if the cached icon file is missing, which
            // leaves the background empty.
            moreGamesItemBackground.setImageDrawable(Drawable.createFromPath(ZenUtils.getFilePath(m_activity, ZenUtils.getMd5(gameInfo.getIcon()))));

            View.OnClickListener onDownloadClicked = new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The popup closes before the link opens. If startActivity throws, the
                        // popup stays closed and native code is told it was closed.
                        m_window.dismiss();
                        Intent goToLink = new Intent(Intent.ACTION_VIEW, Uri.parse(gameInfo.getLink()));
                        m_activity.startActivity(goToLink);
                        // The download is reported only after startActivity returns without
                        // throwing.
                        informCrossPromotionOneOfMoreGamesDownloaded(gameInfo.getId());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        informCrossPromotionMoreGamesClosed();
                    }
                }
            };

            ImageButton downloadButton = (ImageButton) gridCellView.findViewById(R.id.cp_more_games_item_download_button);
            // Games already cross-promoted get m_buttonImageUrl, and the others get
            // m_rewardButtonImageUrl. For example, if native code returns false for a game, that
            // row uses the reward image.
            String buttonImageUrl = hasAMoreGameBeenCrossPromoted(gameInfo.getId()) ? m_buttonImageUrl : m_rewardButtonImageUrl;
            // With a null or empty URL, the button keeps the image from the row layout.
            if (buttonImageUrl != null && !buttonImageUrl.isEmpty()) {
                downloadButton.setImageBitmap(BitmapFactory.decodeFile(ZenUtils.getFilePath(m_activity, ZenUtils.getMd5(buttonImageUrl))));
            }
            downloadButton.setOnClickListener(onDownloadClicked);

            TextView downloadButtonTextView = (TextView) gridCellView.findViewById(R.id.cp_more_games_item_download_button_text);
            downloadButtonTextView.setText(m_downloadButtonText);
            downloadButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_activity.getResources().getDimensionPixelSize(R.dimen.download_button_text_font_size));

            return gridCellView;
        }
    }
}
