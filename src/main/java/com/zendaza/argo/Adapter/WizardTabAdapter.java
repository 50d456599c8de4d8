/*
 * Feeds a RecyclerView grid with items of one content type, FILTER, FACE_STICKER, GIFT or
 * EMOTICON, taken from FilterItemElement entries. The adapter is made only through Builder, which
 * passes list, type and sizes to the private constructor and then sets the base directory and
 * listener. On construction, filters and face stickers restore the last chosen entry from shared
 * preferences into selectedPosition. onBindViewHolder loads each thumbnail from a file under the
 * base directory, or from a drawable for gifts, and switches the row's overlays by type. A tap
 * reaches OnItemClickListener as a download request or as a selection that moves selectedPosition.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Others.GiftContentData;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.FrescoUtil;
import com.zendaza.argo.Utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class WizardTabAdapter extends RecyclerView.Adapter<WizardTabAdapter.WizardViewHolder>
{
    private final String TAG = "WizardTabAdapter";

    /**
     * onItemSelected receives a content file path, or the bare item id for gifts;
     * onDownloadeRequest receives the row's progress bar view.
     */
    public interface OnItemClickListener
    {
        void onItemSelected(View clickedView, int position, String contentName);
        void onDownloadeRequest(View clickedView, int position, String contentName);
    }

    private Context context;
    private ArrayList<FilterItemElement> contentList;
    private int width;
    private int height;

    private OnItemClickListener mListener;
    /**
     * Index of the highlighted tile; only FILTER and FACE_STICKER rows display it.
     */
    private int selectedPosition;
    private String baseDir;
    private String contentType;

    /**
     * Public switch a caller can set false to ignore all taps; bBtnEnableTime is the internal 500
     * ms gift pause and is shared by every tile.
     */
    public boolean bBtnEnable = true;
    private boolean bBtnEnableTime = true;
    /**
     * Fade played on the press overlay when a gift is tapped; a single Animation instance serves
     * all rows.
     */
    private Animation pressAnim;

    private WizardTabAdapter(Context context, ArrayList<FilterItemElement> contentList,
                             String contentType, int width, int height)
    {
        this.context = context;
        this.contentList = contentList;
        this.contentType = contentType;
        this.width = width;
        this.height = height;

        // The type is compared as an exact string; any value other than FILTER or FACE_STICKER
        // leaves selectedPosition at its default 0.
        if (contentType.equals("FILTER"))
        {
            if (Utils.containSharedPrefKey("lastFilterType"))
            {
                ItemContentManager.FilterType filterType;
                try
                {
                    // A stored name matching no constant makes valueOf throw
                    // IllegalArgumentException, caught below so NONE and position 0 are used.
                    filterType = ItemContentManager.FilterType.valueOf(
                            Utils.getSharedPrefString(
                                    "lastFilterType",
                                    ItemContentManager.FilterType.NONE.name()));
                }
                catch (Exception e)
                {
                    filterType = ItemContentManager.FilterType.NONE;
                }

                // Turns the enum into its fixed grid index, e.g. SKETCH gives 3; this only
                // highlights the right tile if contentList holds the filters in that same order.
                setSelectedPositionByFilterType(filterType);
            }
            else
            {
                selectedPosition = 0;
            }
        }
        else if (contentType.equals("FACE_STICKER"))
        {
            if (Utils.containSharedPrefKey("lastFaceStickerType"))
            {
                ItemContentManager.FaceStickerType faceStickerType;
                try
                {
                    faceStickerType = ItemContentManager.FaceStickerType.valueOf(
                            Utils.getSharedPrefString(
                                    "lastFaceStickerType",
                                    ItemContentManager.FaceStickerType.NONE.name()));
                }
                catch (Exception e)
                {
                    faceStickerType = ItemContentManager.FaceStickerType.NONE;
                }

                setSelectedPositionByFaceStickerType(faceStickerType);
            }
            else
            {
                selectedPosition = 0;
            }
        }

        pressAnim = AnimationUtils.loadAnimation(context, R.anim.anim_alpha_to_zero);
    }

    @Override
    public WizardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Layout 설정
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wizard_view, parent, false);

        return new WizardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WizardViewHolder holder, int position)
    {
        // Thumbnails live under baseDir/TYPE_THUMBNAIL, with baseDir taken from the Builder.
        String thumbnailDir = baseDir + File.separator + ItemContentManager.TYPE_THUMBNAIL;

        String undownloadContentName = contentList.get(position).getItemId();

        CustomLog.d(TAG, "initWizardView : " +contentList.get(position) +" , "+ position);
        // 아이템 id
        String contentName = contentList.get(position).getItemId();

        // 필터, 페이스 스티커는 _t 없는 Thumbnail 파일 명 사용
        String fileNameThumb = contentName+"_t.png";

        // Filters and face stickers use "<id>.png", other non-gift types "<id>_t.png"; e.g. id abc
        // becomes abc_t.png for an emoticon.
        if (contentType.equals("FILTER") || contentType.equals("FACE_STICKER")) fileNameThumb = contentName+".png";
        if(!contentType.equals("GIFT")) {

            Uri thumbnailUri = FrescoUtil.getFrescoUriFromFile(thumbnailDir, fileNameThumb);
            holder.simpleDraweeView.setImageURI(thumbnailUri);
            // 선물은 drawableThum 직접 가져오기
        }else{
            // The item id must equal a GiftContentThumb constant name, otherwise valueOf throws
            // during binding.
            GiftContentData.GiftContentThumb giftContentThumb = GiftContentData.GiftContentThumb.valueOf(contentName);
            int thumbResId = giftContentThumb.getDrawableId();
            holder.simpleDraweeView.setActualImageResource(thumbResId);
        }

        // 버튼 모션
        holder.simpleDraweeView.setOnClickListener(view -> {
            // Both flags must be true; the listener is replaced on each bind and captures the
            // position of this bind.
            if(bBtnEnable && bBtnEnableTime) {
                if(contentType.equals("GIFT")){
                    // A gift tap disables this tile and, through the shared flag, ignores taps on
                    // every tile for 500 ms, then re-enables them from the view's handler;
                    // meanwhile the press overlay fades out.
                    bBtnEnableTime = false;
                    holder.simpleDraweeView.setEnabled(false);
                    holder.simpleDraweeView.postDelayed(() -> {
                        bBtnEnableTime = true;
                        holder.simpleDraweeView.setEnabled(true);
                    },500);

                    holder.bgPressImg.setVisibility(View.VISIBLE);
                    holder.bgPressImg.startAnimation(pressAnim);
                }



                if(mListener != null) {
                    // 다운로드 필요 ?
                    if(holder.needDownImageView.getVisibility() == View.VISIBLE) {
                        mListener.onDownloadeRequest(holder.downloadProgress, position, undownloadContentName);
                    }
                    // 아이템 선택
                    else {
                        CustomLog.v(TAG, "onClicked : " + selectedPosition + " , " + position);
                        // Only the field changes here; highlights on other rows follow when they
                        // are bound again.
                        selectedPosition = position;
                        // Non-gift listeners receive baseDir/TYPE_CONTENT/<id>; gifts receive just
                        // the id, since their images come from drawables, not files.
                        String contentFilePath = baseDir + File.separator + ItemContentManager.TYPE_CONTENT + File.separator + contentName;
                        if (!contentType.equals("GIFT")) {
                            mListener.onItemSelected(view, position, contentFilePath);
                        } else {
                            mListener.onItemSelected(view, position, contentName);
                        }
                    }
                }
            }
        });

        if(contentType.equals("EMOTICON")){

            // Emoticon rows hide the progress bar, name, highlight, white background and download
            // icon.
            boolean needToDown = !ItemContentManager.getInstance().findContent(contentType, contentName);

            holder.downloadProgress.setVisibility(View.GONE);
            holder.itemNameView.setVisibility(View.GONE);
            holder.selectedView.setVisibility(View.GONE);
            holder.bgWhiteView.setVisibility(View.GONE);
            CustomLog.v(TAG, "contentName "+contentName +" need download ? "+needToDown);
            holder.needDownImageView.setVisibility(View.GONE);

        } else if(contentType.equals("FILTER")) {
            holder.downloadProgress.setVisibility(View.GONE);
            holder.needDownImageView.setVisibility(View.GONE);
            holder.bgWhiteView.setVisibility(View.GONE);

            // Filter tiles show their title, plus the highlight when they sit at selectedPosition.
            holder.itemNameView.setVisibility(View.VISIBLE);
            String itemName = contentList.get(position).getTitle();
            holder.itemNameView.setText(itemName);

            CustomLog.v(TAG, "itemName : " + itemName);

            if (selectedPosition == position)
            {
                holder.selectedView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.selectedView.setVisibility(View.GONE);
            }
        } else if(contentType.equals("GIFT")) {
            holder.downloadProgress.setVisibility(View.GONE);
            holder.needDownImageView.setVisibility(View.GONE);
            holder.selectedView.setVisibility(View.GONE);
            holder.bgWhiteView.setVisibility(View.GONE);

            holder.itemNameView.setVisibility(View.VISIBLE);
            // Gift tiles add the cash icon; contentType never changes after construction, so rows
            // of other types keep it hidden.
            holder.cashImgView.setVisibility(View.VISIBLE);
            String itemName = contentList.get(position).getTitle();
            holder.itemNameView.setText(itemName);

        } else if(contentType.equals("FACE_STICKER")) {
            holder.downloadProgress.setVisibility(View.GONE);
            holder.needDownImageView.setVisibility(View.GONE);

            holder.itemNameView.setVisibility(View.GONE);
            // Face stickers get a white background and no title; the highlight follows
            // selectedPosition as for filters.
            holder.bgWhiteView.setVisibility(View.VISIBLE);

            CustomLog.v(TAG, "FaceSticker itemName : " + contentList.get(position).getItemId());

            if (selectedPosition == position)
            {
                holder.selectedView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.selectedView.setVisibility(View.GONE);
            }
        }

        CustomLog.v(TAG, "selectedPosition : " +selectedPosition +" , "+ position);
    }

    @Override
    public int getItemCount()
    {
        // contentList must be set through the Builder; a null list fails here.
        return contentList.size();
    }

    private void setBaseDir(String baseDir)
    {
        this.baseDir = baseDir;
    }

    public String getBaseDir()
    {
        return this.baseDir;
    }

    private void setOnItemClickListener(OnItemClickListener listener)
    {
        this.mListener = listener;
    }

    public void setSelectedPositionByFilterType(ItemContentManager.FilterType type)
    {
        // Fixed enum-to-index table from NONE 0 to BRANNAN 17; any constant not listed leaves
        // selectedPosition unchanged.
        switch (type)
        {
            case NONE:
                selectedPosition = 0;
                break;

            case LOMO:
                selectedPosition = 1;
                break;

            case TOON:
                selectedPosition = 2;
                break;

            case SKETCH:
                selectedPosition = 3;
                break;

            case LOOKUP_AMATORKA:
                selectedPosition = 4;
                break;

            case LOOKUP_MISS_ETIKATE:
                selectedPosition = 5;
                break;

            case GRAYSCALE:
                selectedPosition = 6;
                break;

            case SEPIA:
                selectedPosition = 7;
                break;

            case HAZE:
                selectedPosition = 8;
                break;

            case EARLYBIRD:
                selectedPosition = 9;
                break;

            case HUDSON:
                selectedPosition = 10;
                break;

            case HEFE:
                selectedPosition = 11;
                break;

            case BULGE_DISTORTION:
                selectedPosition = 12;
                break;

            case PINCH_DISTORTION:
                selectedPosition = 13;
                break;

            case SIERRA:
                selectedPosition = 14;
                break;

            case NASHBILLE:
                selectedPosition = 15;
                break;

            case RISE:
                selectedPosition = 16;
                break;
            case BRANNAN:
                selectedPosition = 17;
                break;
        }
    }

    public void setSelectedPositionByFaceStickerType(ItemContentManager.FaceStickerType type)
    {
        // Same scheme for stickers: NONE is 0 and MASK_01 to MASK_07 map to 1 to 7.
        switch (type)
        {
            case NONE:
                selectedPosition = 0;
                break;

            case MASK_01:
                selectedPosition = 1;
                break;

            case MASK_02:
                selectedPosition = 2;
                break;

            case MASK_03:
                selectedPosition = 3;
                break;

            case MASK_04:
                selectedPosition = 4;
                break;

            case MASK_05:
                selectedPosition = 5;
                break;

            case MASK_06:
                selectedPosition = 6;
                break;

            case MASK_07:
                selectedPosition = 7;
                break;
        }
    }

    /** wizardViewHolder **/
    class WizardViewHolder extends RecyclerView.ViewHolder
    {
        final SimpleDraweeView simpleDraweeView;
        final ProgressBar downloadProgress;
        final ImageView needDownImageView;
        final TextView itemNameView;
        final View selectedView;
        final View bgWhiteView;
        final ImageView bgPressImg;
        final View cashImgView;

        WizardViewHolder(View itemView)
        {
            super(itemView);
            bgPressImg = itemView.findViewById(R.id.bg_press_img);
            simpleDraweeView = itemView.findViewById(R.id.wizard_item_view);
            downloadProgress = itemView.findViewById(R.id.wizard_download_progress);
            needDownImageView = itemView.findViewById(R.id.wizard_download_switch);
            itemNameView = itemView.findViewById(R.id.wizard_item_name);
            selectedView = itemView.findViewById(R.id.selected_img);
            bgWhiteView = itemView.findViewById(R.id.bg_white_img);
            cashImgView = itemView.findViewById(R.id.wizard_img_cash);

            // Hidden once per holder; binding shows it only for gifts and never hides it again.
            cashImgView.setVisibility(View.GONE);
            // The cast requires the RecyclerView to use a StaggeredGridLayoutManager, since the
            // row was inflated against that parent; every row takes the adapter's height.
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
            params.height = height;
            itemView.setLayoutParams(params);

            ViewGroup.LayoutParams layoutParams = downloadProgress.getLayoutParams();
            // Progress bar and download icon become squares a quarter of the row height, e.g.
            // height 200 gives 50 by 50; both views share this one LayoutParams object.
            layoutParams.width = height / 4;
            layoutParams.height = height / 4;
            downloadProgress.setLayoutParams(layoutParams);
            needDownImageView.setLayoutParams(layoutParams);
        }
    }

    /** Builder Pattern **/
    public static class Builder
    {
        private final Context mContext;

        private ArrayList<FilterItemElement> mContentList;
        private int mWidth, mHeight;
        private WizardTabAdapter.OnItemClickListener mOnItemClickListener;
        private String mBaseDir;
        private String mContentType;

        public Builder(Context context)
        {
            this.mContext = context;
        }

        public Builder setContentList(ArrayList<FilterItemElement> arrayList)
        {
            this.mContentList = arrayList;
            return this;
        }

        public Builder setWidth(int width)
        {
            this.mWidth = width;
            return this;
        }

        public Builder setHeight(int height)
        {
            this.mHeight = height;
            return this;
        }

        public Builder setOnItemClickListener(WizardTabAdapter.OnItemClickListener listener)
        {
            this.mOnItemClickListener = listener;
            return this;
        }

        public Builder setBaseDir(String dir)
        {
            this.mBaseDir = dir;
            return this;
        }

        public Builder setContentType(String type)
        {
            this.mContentType = type;
            return this;
        }

        public WizardTabAdapter create()
        {
            // setContentType and setContentList must be called first, because the constructor
            // calls contentType.equals and binding reads the list; unset width and height stay 0.
            WizardTabAdapter adapter = new WizardTabAdapter(mContext, mContentList, mContentType, mWidth, mHeight);
            adapter.setBaseDir(mBaseDir);
            // With no listener, gift taps still run the 500 ms pause but nothing is selected or
            // downloaded.
            if (mOnItemClickListener != null)
                adapter.setOnItemClickListener(mOnItemClickListener);

            return adapter;
        }
    }
}
