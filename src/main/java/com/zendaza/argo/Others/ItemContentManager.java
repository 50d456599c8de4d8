/*
 * Keeps the on-device item storage for filters, overlays, stickers, emoticons and face stickers,
 * and answers which items are actually present there. After getInstance, init must run first: it
 * stores the Context, creates each type folder with its CONTENT and THUMBNAIL subfolders, then
 * copies the filter and face sticker thumbnail zips and .argo list files out of assets and unpacks
 * the thumbnails. The check and find methods turn file names in CONTENT or THUMBNAIL into ids by
 * dropping the extension, then match them against item lists taken from DBHelper or from an .argo
 * JSON file. The title lookups parse those .argo JSON arrays with Gson and map an item's title
 * onto the FilterType or FaceStickerType enums.
 */
package com.zendaza.argo.Others;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 싱글톤 객체.
 * - 아이템(필터, 오버레이, 스티커, 이모티콘, 페이스 스티커) 저장 디렉토리를 관리한다.
 * - 초기화 시 assets의 필터/페이스 스티커 파일을 저장소로 옮긴다.
 */
public class ItemContentManager {
    /**
     * Log tag for every CustomLog call in this class, taken from the runtime class name.
     */
    private final String TAG = getClass().getName();

    //필터 타입
    public static final String ITEM_FILTER = "FILTER";
    /**
     * Each type string serves as the switch key in checkThumbnail and findFile, as the type passed
     * to DBHelper, and as the folder name in the *_DIR constants below.
     */
    public static final String ITEM_OVERLAY = "OVERLAY";
    public static final String ITEM_STICKER = "STICKER";
    public static final String ITEM_TIME_STICKER = "TIME_STICKER";
    public static final String ITEM_EMOTICON = "EMOTICON";
    public static final String ITEM_GIFT = "GIFT";
    public static final String ITEM_FACE_STICKER = "FACE_STICKER";

    /**
     * NONE is also the value convertFilterNameToType gives for the "Normal" title.
     */
    public static final FilterType DefaultFilterType = FilterType.NONE;
    public static final FaceStickerType DefaultFaceStickerType = FaceStickerType.NONE;

    /**
     * Created on the first getInstance call; init must still be called on it before the asset copy
     * can use context.
     */
    private static volatile ItemContentManager mInstance = null;

    /**
     * Set only by init; moveContentFromAsset reads it to reach the AssetManager, so that copy
     * cannot work before init stores it.
     */
    private Context context;

    // assets에 들어있는 파일 이름
    private final String filterThumbName = "videofilters_thumb.zip";
    /**
     * The .argo list is a JSON array of item objects that init copies into FILTER_DIR, where
     * getFilterList and getFilterTitle read it again.
     */
    private final String filterListName = "videofilters.argo";

    /**
     * The same zip and list pair for face stickers, read by getFaceStickerList and
     * getFaceStickerTitle and unpacked into FACE_STICKER_DIR/THUMBNAIL.
     */
    private final String faceStickerThumbName = "facestickers_thumb.zip";
    private final String faceStickerListName = "facestickers.argo";

    ////FILTER = CONTENT + THUMBNAIL
    public static final String FILTER_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_FILTER;
    /**
     * Each path is the storage root plus a separator plus the type name, so OVERLAY_DIR ends in
     * "/OVERLAY". makeBaseDir creates subfolders only for the filter, overlay, sticker, emoticon
     * and face sticker directories.
     */
    public static final String OVERLAY_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_OVERLAY;
    public static final String STICKER_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_STICKER;
    public static final String TIME_STICKER_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_TIME_STICKER;
    public static final String EMOTICON_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_EMOTICON;
    public static final String GIFT_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_GIFT;
    public static final String FACE_STICKER_DIR = ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + ITEM_FACE_STICKER;


    /**
     * The two subfolders inside each item directory: CONTENT holds the item files and THUMBNAIL
     * holds the preview images.
     */
    public static final String TYPE_CONTENT = "CONTENT";
    public static final String TYPE_THUMBNAIL = "THUMBNAIL";

    //각 아이템 별로 다운되어있는 id값 리스트
    private ArrayList<String> overlayIdList;
    /**
     * Read only by checkItemInOverlayDir, checkItemInStickerDir and checkItemInEmoticonDir, each
     * of which scans its list with equals.
     */
    private ArrayList<String> stickerIdList;
    private ArrayList<String> emoticonIdList;

    /**
     * Constructs the instance while mInstance is still null and returns the stored instance.
     */
    public static ItemContentManager getInstance() {
        if (mInstance == null) {
            mInstance = new ItemContentManager();
        }
        return mInstance;
    }

    /**
     * The order matters: context must be stored before moveContentFromAsset opens assets, and the
     * type folders must exist before files are copied into them.
     */
    public void init(Context context)
    {
        this.context = context;
        makeBaseDir();
        moveContentFromAsset(); //템플릿 데이터용
    }

    // 아이템 저장 디렉토리와 각 아이템의 CONTENT, THUMBNAIL 디렉토리를 만든다.
    private void makeBaseDir()
    {
        // File.mkdir creates one level only, so the storage root is made before any per-type
        // folder beneath it.
        File baseDirectory = new File(ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH);
        if (!baseDirectory.exists())
        {
            baseDirectory.mkdir();
        }

        createContentAndThumbnailDir(FILTER_DIR);
        createContentAndThumbnailDir(OVERLAY_DIR);
        createContentAndThumbnailDir(STICKER_DIR);
        createContentAndThumbnailDir(EMOTICON_DIR);
        createContentAndThumbnailDir(FACE_STICKER_DIR);
    }

    /**
     * Creates the folder itself first and then its CONTENT and THUMBNAIL children, since mkdir
     * does not create missing parents. Folders that already exist are left as they are, so calling
     * init again changes nothing here.
     */
    private void createContentAndThumbnailDir(String folderPath)
    {
        File parentDir = new File(folderPath);
        if (!parentDir.exists())
        {
            parentDir.mkdir();
        }

        File contentDir = new File(folderPath, TYPE_CONTENT);
        if (!contentDir.exists())
        {
            contentDir.mkdir();
        }

        File thumbnailDir = new File(folderPath, TYPE_THUMBNAIL);
        if (!thumbnailDir.exists())
        {
            thumbnailDir.mkdir();
        }
    }

    /**
     * 타입에 해당하는 썸네일 폴더가 비어있으면 true (알 수 없는 타입이거나 폴더를 읽지 못해도 true)
     * @param type 아이템 타입
     * @return 썸네일 폴더가 비어있는지 여부
     */
    public boolean checkThumbnail(String type) {
        String folderPath = null;
        // isEmpty starts as true, so FILTER, FACE_STICKER, GIFT or any unlisted type leaves
        // folderPath null and is reported as empty.
        boolean isEmpty = true;
        // A null type throws NullPointerException at this switch, before the try block is reached.
        switch (type)
        {
            case ITEM_OVERLAY:
                folderPath = OVERLAY_DIR + File.separator + TYPE_THUMBNAIL;
                break;
            case ITEM_STICKER:
                folderPath = STICKER_DIR + File.separator + TYPE_THUMBNAIL;
                break;
            case ITEM_TIME_STICKER:
                folderPath = TIME_STICKER_DIR + File.separator + TYPE_THUMBNAIL;
                break;
            case ITEM_EMOTICON:
                folderPath = EMOTICON_DIR + File.separator + TYPE_THUMBNAIL;
                break;
        }

        if (folderPath != null)
        {
            File folder = new File(folderPath);
            try {
                // File.list returns null when the folder is missing or unreadable;
                // Arrays.asList(null) then throws the NullPointerException caught below, and the
                // method still returns true.
                ArrayList<String> itemIdList = new ArrayList<String>(Arrays.asList(folder.list()));
                isEmpty = (itemIdList.size() == 0);
            } catch (NullPointerException e){
                e.printStackTrace();
            }
        }

        return isEmpty;
    }

    /**
     * Returns the ids that appear both in the DBHelper overlay list and as files in
     * OVERLAY_DIR/CONTENT, kept in DB order. A missing OVERLAY_DIR is created and an empty list is
     * returned.
     */
    public ArrayList<String> checkOverlayContent()
    {
        ArrayList<FilterItemElement> filterItemList;
        ArrayList<String> output = new ArrayList<>();

        String path = OVERLAY_DIR;
        File folder = new File(path);
        if (folder.exists()) {

            if (folder.isDirectory())
            {
                filterItemList = DBHelper.getInstance().getFilterItemElementList(ITEM_OVERLAY);
                // When the DB has no overlay entries, no files are scanned and the result stays
                // empty.
                if (filterItemList.isEmpty())
                {
                    // do nothing
                } else {
                    String childPath = path + File.separator + TYPE_CONTENT;
                    File contentFolder = new File(childPath);
                    // A CONTENT folder created here is empty, so none of the DB ids can match.
                    if (!contentFolder.exists())
                    {
                        contentFolder.mkdir();
                    }

                    ArrayList<String> itemIdList = new ArrayList<String>(Arrays.asList(contentFolder.list()));
                    for (int i = 0; i < itemIdList.size(); i++) {
                        String itemId = itemIdList.get(i);
                        // Drops the last extension, so "a.b.png" becomes "a.b". A name with no dot
                        // makes lastIndexOf return -1, and substring then throws
                        // StringIndexOutOfBoundsException.
                        itemId = itemId.substring(0, itemId.lastIndexOf("."));
                        itemIdList.set(i, itemId);
                    }

                    // db 리스트 중 실제 폴더에 다운받아져있는 아이템 id만 추린다
                    int size = filterItemList.size();
                    // contains is a linear scan over the file ids, and an id listed twice in the
                    // DB is added to the output twice.
                    for (int i=0; i<size; i++)
                    {
                        String itemId = filterItemList.get(i).getItemId();
                        if (itemIdList.contains(itemId))
                        {
                            output.add(itemId);
                        }
                    }
                }
            }
        } else {
            // Reached only when OVERLAY_DIR is absent; the new folder has no content, so the empty
            // output is returned.
            boolean successed = folder.mkdir();  //디렉터리 생성
            CustomLog.v(TAG, "overlay dir making successed ? "+ successed);
        }
        return output;
    }

    /**
     * Matches the same way as checkOverlayContent, but uses the DBHelper STICKER list and
     * STICKER_DIR/CONTENT.
     */
    public ArrayList<String> checkStickerContent()
    {
        ArrayList<FilterItemElement> filterItemList;
        ArrayList<String> output = new ArrayList<>();

        String path = STICKER_DIR;
        File folder = new File(path);
        if (folder.exists()) {

            if (folder.isDirectory())
            {
                filterItemList = DBHelper.getInstance().getFilterItemElementList(ITEM_STICKER);
                if (filterItemList.isEmpty())
                {
                    // do nothing
                } else {
                    String childPath = path + File.separator + TYPE_CONTENT;
                    File contentFolder = new File(childPath);
                    if (!contentFolder.exists())
                    {
                        contentFolder.mkdir();
                    }

                    ArrayList<String> itemIdList = new ArrayList<String>(Arrays.asList(contentFolder.list()));
                    for (int i = 0; i < itemIdList.size(); i++) {
                        String itemId = itemIdList.get(i);
                        // The same extension stripping as for overlays; a file name without a dot
                        // throws here.
                        itemId = itemId.substring(0, itemId.lastIndexOf("."));
                        itemIdList.set(i, itemId);
                    }

                    // db 리스트 중 실제 폴더에 다운받아져있는 아이템 id만 추린다
                    int size = filterItemList.size();
                    for (int i=0; i<size; i++)
                    {
                        String itemId = filterItemList.get(i).getItemId();
                        if (itemIdList.contains(itemId))
                        {
                            output.add(itemId);
                        }
                    }
                }
            }
        } else {
            boolean successed = folder.mkdir();  //디렉터리 생성
            CustomLog.v(TAG, "overlay dir making successed ? "+ successed);
        }
        return output;
    }

    /**
     * Returns the DB emoticon ids that have a thumbnail in EMOTICON_DIR/THUMBNAIL. It returns
     * null, not an empty list, when THUMBNAIL is missing, and an empty list when EMOTICON_DIR is
     * missing or the DB list is empty.
     */
    public ArrayList<String> getEmoticonThumbnail()
    {
        ArrayList<FilterItemElement> filterItemList;
        ArrayList<String> output = new ArrayList<>();

        String path = EMOTICON_DIR;
        File folder = new File(path);
        if (folder.exists() && folder.isDirectory()) {
            filterItemList = DBHelper.getInstance().getFilterItemElementList(ITEM_EMOTICON);
            if (!filterItemList.isEmpty()) {
                String childPath = path + File.separator + TYPE_THUMBNAIL;
                File contentFolder = new File(childPath);
                if (!contentFolder.exists()) {
                    return null;
                }

                ArrayList<String> itemIdList = new ArrayList<String>(Arrays.asList(contentFolder.list()));
                for (int i = 0; i < itemIdList.size(); i++) {
                    String itemId = itemIdList.get(i);
                    // Thumbnail names carry "_t", so "0104_00_t.webp" reduces to "0104_00".
                    // replace removes every "_t" in the name, not only the last one.
                    itemId = itemId.substring(0, itemId.lastIndexOf(".")).replace("_t", "");
                    itemIdList.set(i, itemId);
                }

                // db 리스트 중 썸네일 폴더에 있는 아이템 id만 추린다
                int size = filterItemList.size();
                for (int i = 0; i < size; i++) {
                    String itemId = filterItemList.get(i).getItemId();
                    if (itemIdList.contains(itemId)) {
                        output.add(itemId);
                    }
                }
            }
        }
        return output;
    }

    /**
     * Lists emoticon ids straight from the file names in EMOTICON_DIR/CONTENT without consulting
     * the DB, and returns them sorted.
     */
    public ArrayList<String> checkEmoticonContent()
    {
        ArrayList<String> output = new ArrayList<>();

        String path = EMOTICON_DIR + File.separator + TYPE_CONTENT;
        File folder = new File(path);
        // The filter is a substring test, so "x.webp.tmp" also passes and yields the id "x.webp".
        // If the folder is missing, list returns null and the for-each below throws
        // NullPointerException.
        String[] fileList = folder.list((dir, name) -> { return (name.contains(".webp")); }); //item id List temp_XXXX.webp
        for (String fileName : fileList)
        {
            String id = fileName.substring(0, fileName.lastIndexOf("."));
            output.add(id);
        }

        // 파일 목록 순서는 보장되지 않으므로 id를 정렬해서 돌려준다
        Collections.sort(output, new Comparator<String>() {
            // One Collator for the default locale is reused for every comparison, so ids sort by
            // locale rules rather than by String.compareTo's UTF-16 code values.
            private final Collator collator = Collator.getInstance();

            @Override
            public int compare(String o1, String o2) {
                return collator.compare(o1, o2);
            }
        });

        return output;
    }


    /**
     * Copies filePath to fileName with one read and one write call per byte. The copy is skipped
     * when the destination already exists, so an existing file is never overwritten. Exceptions
     * are logged and not rethrown.
     */
    private void copyFile(String filePath,String fileName)
    {
        CustomLog.v(TAG, "[copyFile] fileName : " + fileName);

        File file = new File(fileName);
        if (file.exists())
        {
            return;
        }

        try{
            FileInputStream in = new FileInputStream(filePath);
            FileOutputStream out = new FileOutputStream(fileName);

            int data ;
            while ( (data = in.read()) != -1) {
                out.write(data) ;
            }

            in.close();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            CustomLog.v(TAG, e.toString());
        }
    }

    /**
     * Extracts the zip with Utils.unzip and then deletes it, so a second call with the same path
     * logs FileNotFoundException. If unzip throws, the zip is kept. Every failure is only logged,
     * so the caller gets no signal.
     */
    private void unzipResourse(String zipFilePath, String destDirectory)
    {
        CustomLog.v(TAG, "[unzipResourse] zipFilePath : " + zipFilePath + " , targetDirPath : " + destDirectory);

        try{
            File file = new File(zipFilePath);
            if( !file.exists() )
            {
                throw new FileNotFoundException();
            }

            Utils.unzip(zipFilePath, destDirectory);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            CustomLog.v(TAG, e.toString());
        }
    }

    /**
     * Linear equals search over overlayIdList that returns false when nothing matches; the list
     * must be non-null before this is called.
     */
    private boolean checkItemInOverlayDir(String itemId)
    {
        boolean isContained = false;
        for (String id : overlayIdList)
        {
            if (id.equals(itemId))
            {
                isContained = true;
                break;
            }
        }
        return  isContained;
    }

    /**
     * The same search over stickerIdList.
     */
    private boolean checkItemInStickerDir(String itemId)
    {
        boolean isContained = false;
        for (String id : stickerIdList)
        {
            if (id.equals(itemId))
            {
                isContained = true;
                break;
            }
        }
        return  isContained;
    }

    /**
     * The same search over emoticonIdList.
     */
    private boolean checkItemInEmoticonDir(String itemId)
    {
        boolean isContained = false;
        for (String id : emoticonIdList)
        {
            if (id.equals(itemId))
            {
                isContained = true;
                break;
            }
        }
        return  isContained;
    }

    /**
     * Unpacks FOLDER/filename into FOLDER/THUMBNAIL and then deletes the zip; for example,
     * FILTER_DIR with "videofilters_thumb.zip" extracts into FILTER_DIR/THUMBNAIL.
     */
    public void unzipThumbnail(String FOLDER, String filename)
    {

        String zipFilePath = FOLDER + File.separator + filename;
        String destDirectory = FOLDER + File.separator + TYPE_THUMBNAIL;
        CustomLog.v(TAG, "unzipThumnail : " + zipFilePath + " , " + destDirectory);

        unzipResourse(zipFilePath, destDirectory);
    }

    /**
     * Filter effect identifiers that list titles are mapped onto; no title in
     * convertFilterNameToType yields ARGO, SOFT_ELEGANCE or BOX_BLUR.
     */
    public enum FilterType {
        ARGO, SOFT_ELEGANCE, BOX_BLUR, NONE, LOMO, TOON,
        SKETCH, LOOKUP_AMATORKA, LOOKUP_MISS_ETIKATE, GRAYSCALE, SEPIA,
        HAZE, EARLYBIRD, HUDSON, HEFE, BULGE_DISTORTION, PINCH_DISTORTION,
        SIERRA, NASHBILLE, RISE, BRANNAN
    }

    /**
     * Face sticker identifiers, each paired one to one with a lowercase title such as "mask_01" in
     * the two converters below.
     */
    public enum FaceStickerType {
        NONE, MASK_01, MASK_02, MASK_03, MASK_04, MASK_05, MASK_06, MASK_07
    }

    /**
     * Parses the filter .argo file that init copied into FilterItemElement objects, keeping file
     * order. On a JSON error the loop stops and the elements parsed so far are returned, possibly
     * none.
     */
    public ArrayList<FilterItemElement> getFilterList() {
        ArrayList<FilterItemElement> filterElementList = new ArrayList<>();

        String filePath = FILTER_DIR + File.separator + filterListName;
        String contents = Utils.readFileToText(filePath);
        try {
            // org.json only splits the array; each element is turned back into a string so that
            // Gson can bind it to FilterItemElement.
            JSONArray contentArray = new JSONArray(contents);
            Gson gson = new Gson();

            for (int i = 0; i < contentArray.length(); i++) {
                JSONObject element = contentArray.getJSONObject(i);
                FilterItemElement e = gson.fromJson(element.toString(), FilterItemElement.class);
                filterElementList.add(e);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return filterElementList;
    }

    /**
     * The same parsing as getFilterList, applied to the face sticker .argo file.
     */
    public ArrayList<FilterItemElement> getFaceStickerList() {
        ArrayList<FilterItemElement> stickerElementList = new ArrayList<>();

        String filePath = FACE_STICKER_DIR + File.separator + faceStickerListName;
        String contents = Utils.readFileToText(filePath);

        JSONArray contentArray;

        try {
            contentArray = new JSONArray(contents);
            Gson gson = new Gson();

            for (int i = 0; i < contentArray.length(); i++) {
                JSONObject element = contentArray.getJSONObject(i);
                FilterItemElement e = gson.fromJson(element.toString(), FilterItemElement.class);

                stickerElementList.add(e);
            }

        } catch (JSONException ex) {
            ex.printStackTrace(); //새로받은 파일 읽는 과정에서 발생하는 오류!
        }

        return stickerElementList;
    }

    /**
     * Reads and parses the filter list again on every call, finds the first element whose item id
     * equals ItemId, and converts its title. For example, an entry titled "Chilly" yields HUDSON.
     * The result is null when no id matches, the title is unknown or the JSON fails to parse.
     */
    public FilterType getFilterTitle(String ItemId) {
        String filePath = FILTER_DIR + File.separator + filterListName;
        String contents = Utils.readFileToText(filePath);

        JSONArray contentArray;

        FilterType nowFilterType = null;
        try {
            contentArray = new JSONArray(contents);
            Gson gson = new Gson();

            for (int i = 0; i < contentArray.length(); i++) {
                JSONObject element = contentArray.getJSONObject(i);
                FilterItemElement e = gson.fromJson(element.toString(), FilterItemElement.class);

                if (e.getItemId().equals(ItemId)) {
                    try {
                        // An unknown title does not throw; convertFilterNameToType returns null,
                        // so the result is null and the loop still stops.
                        nowFilterType = convertFilterNameToType(e.getTitle());
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                        nowFilterType = FilterType.NONE;
                    }
                    // The loop stops at the first matching id, so a later entry with the same id
                    // is ignored.
                    break;
                }
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return nowFilterType;
    }

    /**
     * The same lookup for face stickers: an entry titled "mask_03" yields MASK_03, while no match,
     * an unknown title or a parse error gives null.
     */
    public FaceStickerType getFaceStickerTitle(String ItemId) {
        String filePath = FACE_STICKER_DIR + File.separator + faceStickerListName;
        String contents = Utils.readFileToText(filePath);

        JSONArray contentArray;
        FaceStickerType nowFaceStickerType = null;
        try {
            contentArray = new JSONArray(contents);
            Gson gson = new Gson();

            for (int i = 0; i < contentArray.length(); i++) {
                JSONObject element = contentArray.getJSONObject(i);
                FilterItemElement e = gson.fromJson(element.toString(), FilterItemElement.class);

                if (e.getItemId().equals(ItemId)) {
                    try {
                        nowFaceStickerType = convertFaceStickerNameToType(e.getTitle());

                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                        nowFaceStickerType = FaceStickerType.NONE;
                    }
                    break;
                }
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return nowFaceStickerType;
    }

    /**
     * True when CONTENT holds a file whose name, without its extension, equals itemId.
     */
    public boolean findContent (String itemType, String itemId)
    {
        return findFile(itemType, itemId, false);
    }

    /**
     * Looks in THUMBNAIL, where findFile appends "_t" to itemId before comparing.
     */
    public boolean findThumbnail (String itemType, String itemId)
    {
       return findFile(itemType, itemId, true);
    }

    /**
     * 디렉토리 위치와 아이템 아이디 미리 알고있다면 해당하는 파일이 있는지 동일한 아이템 아이디의 파일이 있는지 여부를 판단 가능
     * 이 메소드는 파일이름이 아이디임을 가정하고 표준화 한 것이다.
     * 정확한 아이템 아이디 + true 값을 넣었을 때 없는 썸네일일경우 false를 뱉는다
     * @param itemType 아이템 타입
     * @param itemId 아이템 아이디
     * @param isThumbnail 썸네일 폴더에서 찾을지 여부
     * @return 파일 존재 여부
     */
    private boolean findFile(String itemType, String itemId, boolean isThumbnail)
    {
        CustomLog.d(TAG, "findContent : " + itemType + " , " + itemId + " , " + isThumbnail);
        boolean isExist = false;
        String path = null;

        String folderPath = null;
        // Only OVERLAY, STICKER, TIME_STICKER and EMOTICON set a folder. For any other type
        // folderPath stays null, and the concatenation below builds the relative path
        // "null/CONTENT" or "null/THUMBNAIL".
        switch (itemType)
        {
            case ITEM_OVERLAY:
                folderPath = OVERLAY_DIR;
                break;
            case ITEM_STICKER:
                folderPath = STICKER_DIR;
                break;
            case ITEM_TIME_STICKER:
                folderPath = TIME_STICKER_DIR;
                break;
            case ITEM_EMOTICON:
                folderPath = EMOTICON_DIR;
                break;
        }

        if (isThumbnail)
        {
            path = folderPath + File.separator + TYPE_THUMBNAIL;
            itemId += "_t"; //이모티콘 content는 0104_00.webp 이런식인데 썸네일은 _t 가 뒤에 붙기때문에 여기서 붙혀줌.
        }
        else
        {
            path = folderPath + File.separator + TYPE_CONTENT;
        }

        File folder = new File(path);
        if (folder.exists())
        {
            ArrayList<String> itemIdList = new ArrayList<String>(Arrays.asList(folder.list()));
            for (int i = 0; i < itemIdList.size(); i++) {
                String temp = itemIdList.get(i);
                // The comparison ignores the extension, so "0104_00_t.webp" and "0104_00_t.png"
                // both match itemId "0104_00" with isThumbnail true. A file name without a dot
                // throws StringIndexOutOfBoundsException.
                temp = temp.substring(0, temp.lastIndexOf("."));
                if (temp.equals(itemId)) {
                    isExist = true;
                    break;
                }
            }

            CustomLog.d(TAG, "findContent End, isExist : " + isExist);
            return isExist;
        }
        else
        {
            return isExist;
        }
    }

    /**
     * Like checkStickerContent, but the item list comes from the single .argo JSON file in
     * STICKER_DIR instead of the DB. It returns the listed ids that have a file in
     * STICKER_DIR/CONTENT, in list order.
     */
    public ArrayList<String> checkStickerContent2()
    {
        //스티커 명세는 스티커 폴더의 .argo 파일에 쓰여져있다
        //콘텐츠 이름 : stickerxxxxx.png
        ArrayList<FilterItemElement> filterItemList;
        ArrayList<String> output = new ArrayList<>();

        String path = STICKER_DIR;
        File folder = new File(path);
        if (folder.exists()) {

            if (folder.isDirectory())
            {
                // Any name containing ".argo" is accepted. If STICKER_DIR cannot be read, list
                // returns null and the length check throws.
                String[] fileList = folder.list((dir, name) -> { return (name.contains(".argo")); });
                filterItemList = new ArrayList<>();
                if(fileList.length != 0)
                {
                    // With more than one list file, none is read, so filterItemList stays empty
                    // and the result is empty.
                    if (fileList.length > 1)
                    {
                        CustomLog.e(TAG, "[checkOverlayContent] contentFile이 여러개");
                    }
                    else
                    {
                        if (fileList[0] != null)
                        {
                            String contents = Utils.readFileToText(path + File.separator + fileList[0]);
                            try {
                                // A parse error keeps the elements read before it, so a partial
                                // list is still matched against the folder.
                                JSONArray contentArray = new JSONArray(contents);
                                Gson gson = new Gson();

                                for (int i = 0; i < contentArray.length(); i++) {
                                    JSONObject element = contentArray.getJSONObject(i);
                                    FilterItemElement e = gson.fromJson(element.toString(), FilterItemElement.class);
                                    filterItemList.add(e);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (filterItemList.isEmpty())
                    {
                        // do nothing
                    } else {
                        String childPath = path + File.separator + TYPE_CONTENT;
                        File contentFolder = new File(childPath);
                        // When CONTENT has to be created, the matching step is skipped entirely
                        // and the result is empty.
                        if (!contentFolder.exists())
                        {
                            contentFolder.mkdir();
                        }
                        else {
                            ArrayList<String> itemIdList = new ArrayList<String>(Arrays.asList(contentFolder.list()));
                            for (int i = 0; i < itemIdList.size(); i++) {
                                String itemId = itemIdList.get(i);
                                itemId = itemId.substring(0, itemId.lastIndexOf("."));
                                itemIdList.set(i, itemId);
                            }

                            // 명세 리스트 중 실제 폴더에 다운받아져있는 아이템 id만 추린다
                            int size = filterItemList.size();
                            for (int i=0; i<size; i++)
                            {
                                String itemId = filterItemList.get(i).getItemId();
                                if (itemIdList.contains(itemId))
                                {
                                    output.add(itemId);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // As in the other check methods, the missing folder is created and an empty list is
            // returned.
            boolean successed = folder.mkdir();  //디렉터리 생성
            CustomLog.v(TAG, "overlay dir making successed ? "+ successed);
        }
        return output;
    }

    public void downloadAllContent()
    {

    }

    public void downloadOverlayContent()
    {

    }

    /**
     * Maps display titles from the .argo list to FilterType, several under other names: "Chilly"
     * becomes HUDSON, "Soft" becomes SIERRA and "Metal" becomes BRANNAN. Matching is exact and
     * case-sensitive, other titles give null, and a null title throws NullPointerException.
     */
    private FilterType convertFilterNameToType(String title)
    {
        FilterType nowFilterType;

        switch (title) {
            case "Chilly":
                nowFilterType = FilterType.HUDSON;
                break;
            case "Warm":
                nowFilterType = FilterType.HEFE;
                break;
            case "Sepia":
                nowFilterType = FilterType.SEPIA;
                break;
            case "Polaroid":
                nowFilterType = FilterType.EARLYBIRD;
                break;
            case "Amatorka":
                nowFilterType = FilterType.LOOKUP_AMATORKA;
                break;
            case "Miss etikate":
                nowFilterType = FilterType.LOOKUP_MISS_ETIKATE;
                break;
            case "Grayscale":
                nowFilterType = FilterType.GRAYSCALE;
                break;
            case "Haze":
                nowFilterType = FilterType.HAZE;
                break;
            case "Bulge":
                nowFilterType = FilterType.BULGE_DISTORTION;
                break;
            case "Pinch":
                nowFilterType = FilterType.PINCH_DISTORTION;
                break;
            case "Sketch":
                nowFilterType = FilterType.SKETCH;
                break;
            case "Toon":
                nowFilterType = FilterType.TOON;
                break;
            case "Soft":
                nowFilterType = FilterType.SIERRA;
                break;
            case "Lomo":
                nowFilterType = FilterType.LOMO;
                break;
            case "Normal":
                nowFilterType = FilterType.NONE;
                break;
            case "Nostalgia":
                nowFilterType = FilterType.NASHBILLE;
                break;
            case "Light":
                nowFilterType = FilterType.RISE;
                break;
            case "Metal":
                nowFilterType = FilterType.BRANNAN;
                break;
            default:
                nowFilterType = null;
                break;
        }
        return nowFilterType;
    }

    /**
     * The reverse of convertFaceStickerNameToType, so MASK_05 becomes "mask_05". The empty-string
     * default cannot be reached with the eight current constants, and a null type throws
     * NullPointerException.
     */
    public String convertFaceStickerTypeToName(FaceStickerType type) {
        String nowFaceStickerType;

        switch (type) {

            case NONE:
                nowFaceStickerType = "none";
                break;
            case MASK_01:
                nowFaceStickerType = "mask_01";
                break;
            case MASK_02:
                nowFaceStickerType = "mask_02";
                break;
            case MASK_03:
                nowFaceStickerType = "mask_03";
                break;
            case MASK_04:
                nowFaceStickerType = "mask_04";
                break;
            case MASK_05:
                nowFaceStickerType = "mask_05";
                break;
            case MASK_06:
                nowFaceStickerType = "mask_06";
                break;
            case MASK_07:
                nowFaceStickerType = "mask_07";
                break;
            default:
                nowFaceStickerType = "";
                break;

        }
        return nowFaceStickerType;
    }

    /**
     * Exact, case-sensitive match of "none" and "mask_01" through "mask_07", so "Mask_01" returns
     * null.
     */
    private FaceStickerType convertFaceStickerNameToType(String title)
    {
        FaceStickerType nowFilterType;

        switch (title) {
            case "none":
                nowFilterType = FaceStickerType.NONE;
                break;
            case "mask_01":
                nowFilterType = FaceStickerType.MASK_01;
                break;
            case "mask_02":
                nowFilterType = FaceStickerType.MASK_02;
                break;
            case "mask_03":
                nowFilterType = FaceStickerType.MASK_03;
                break;
            case "mask_04":
                nowFilterType = FaceStickerType.MASK_04;
                break;
            case "mask_05":
                nowFilterType = FaceStickerType.MASK_05;
                break;
            case "mask_06":
                nowFilterType = FaceStickerType.MASK_06;
                break;
            case "mask_07":
                nowFilterType = FaceStickerType.MASK_07;
                break;
            default:
                nowFilterType = null;
                break;

        }
        return nowFilterType;
    }

    /**
     * Runs the same steps twice, first for filters and then for face stickers. Each pass makes
     * sure the item path is a directory, replaces the thumbnail zip and the .argo list with fresh
     * copies from assets, then unzips the thumbnails into THUMBNAIL and deletes the zip. A
     * successful pass replaces any list file already on disk with the packaged one.
     */
    private void moveContentFromAsset()
    {
        File itemFolder = new File(FILTER_DIR);

        // A plain file at the folder path is deleted and replaced by a directory; when nothing is
        // there, delete does nothing and mkdir creates the folder.
        if (!itemFolder.isDirectory())
        {
            itemFolder.delete();
            itemFolder.mkdir();
        }

        AssetManager assetManager = context.getResources().getAssets();

        int read = 0;
        // The copy loops write only the bytes actually read on each pass and stop when read
        // reports end of stream.
        final byte[] buffer = new byte[1024];

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try{
            File copyFile=new File(FILTER_DIR+File.separator+filterThumbName);
            if(copyFile.exists()){
                copyFile.delete();
            }

            inputStream = assetManager.open(filterThumbName);
            fileOutputStream = new FileOutputStream(FILTER_DIR+File.separator+filterThumbName);
            while (true) {
                read = inputStream.read(buffer);
                if (read > 0) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    break;
                }
            }
            // The zip streams are closed here because the same variables are reused for the list
            // file; the finally block closes whichever pair is current.
            inputStream.close();
            fileOutputStream.close();

            // Both copies share one try block, so an exception while copying the zip also skips
            // the list copy.
            copyFile = new File(FILTER_DIR+File.separator+filterListName);
            if(copyFile.exists()){
                copyFile.delete();
            }
            inputStream = assetManager.open(filterListName);
            fileOutputStream = new FileOutputStream(FILTER_DIR+File.separator+filterListName);
            while (true) {
                read = inputStream.read(buffer);
                if (read > 0) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Runs even when the copy failed; unzipResourse then only logs the missing zip. A
        // successful extraction removes the zip from FILTER_DIR.
        unzipResourse(FILTER_DIR + File.separator + filterThumbName, FILTER_DIR + File.separator + TYPE_THUMBNAIL);

        itemFolder = new File(FACE_STICKER_DIR);

        if (!itemFolder.isDirectory())
        {
            itemFolder.delete();
            itemFolder.mkdir();
        }

        // A separate buffer and cleared stream variables for the face sticker pass, which follows
        // the same steps as the filter pass above.
        read = 0;
        final byte[] facebuffer = new byte[1024];

        inputStream = null;
        fileOutputStream = null;

        try{
            File copyFile=new File(FACE_STICKER_DIR + File.separator + faceStickerThumbName);
            if(copyFile.exists()){
                copyFile.delete();
            }

            inputStream = assetManager.open(faceStickerThumbName);
            fileOutputStream = new FileOutputStream(FACE_STICKER_DIR + File.separator + faceStickerThumbName);
            while (true) {
                read = inputStream.read(facebuffer);
                if (read > 0) {
                    fileOutputStream.write(facebuffer, 0, read);
                } else {
                    break;
                }
            }
            inputStream.close();
            fileOutputStream.close();

            copyFile = new File(FACE_STICKER_DIR + File.separator + faceStickerListName);
            if(copyFile.exists()){
                copyFile.delete();
            }
            inputStream = assetManager.open(faceStickerListName);
            fileOutputStream = new FileOutputStream(FACE_STICKER_DIR + File.separator + faceStickerListName);
            while (true) {
                read = inputStream.read(facebuffer);
                if (read > 0) {
                    fileOutputStream.write(facebuffer, 0, read);
                } else {
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Face sticker thumbnails are extracted into FACE_STICKER_DIR/THUMBNAIL, and the zip is
        // deleted once extraction succeeds.
        unzipResourse(FACE_STICKER_DIR + File.separator + faceStickerThumbName, FACE_STICKER_DIR + File.separator + TYPE_THUMBNAIL);

    }
}
