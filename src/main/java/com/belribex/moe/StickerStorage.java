/*
 * Manages downloaded stickers on disk, plus small JSON records about them. Each sticker lives in a
 * folder named by its id under the sticker root and is expected to hold a png, a zip and a json
 * file. loadStickers scans those folders, keeps only complete ones and sorts them with
 * Sticker.compareTo. The name helpers take a base name as the last path segment up to its first
 * dot, and an extension as the text after the last dot. The load and save pairs persist String
 * maps with Gson under the internal path, and loadBeautyInfo parses a JSON file into StBeautyInfo
 * the same way.
 */
package com.belribex.moe;

import com.belribex.moe.entity.CommConfig;
import com.belribex.moe.entity.DynamicStickerInfo;
import com.belribex.moe.entity.StBeautyInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public final class StickerStorage {


    /**
     * Resolved once at class load from MoeApplication.instance, which must already be set when this
     * class is first touched.
     */
    private static String stickerDir = StorageUtils.getRootDir(MoeApplication.instance) + "/sticker";
    /**
     * Public, and built the same way as stickerDir, so it has the same class-load requirement.
     */
    public static String tabDir = StorageUtils.getRootDir(MoeApplication.instance) + "/tab";
    /**
     * These two directories live under CommConfig.getInternalPath(), apart from the sticker
     * folders above.
     */
    private static String myStickerDir = CommConfig.getInternalPath() + "/sticker/my";
    private static String categoryDir = CommConfig.getInternalPath() + "/sticker/category";
    private static String categoryFileName = "/stickerCategory.json";
    private static String useRecordFileName = "/useRecord.json";

    /**
     * Builds the folder path only; nothing checks that the folder exists.
     */
    public static String getStickerFolder(String stickerId) {
        return stickerDir + "/" + stickerId;
    }

    /**
     * Returns the base name of the first png in the folder listing (for example, "preview.png"
     * gives "preview"). Returns null when the id is null, the folder is missing, or it holds no
     * png. listFiles order is not specified, so with several pngs the pick can vary.
     */
    public static String getPngFileName(String stickerId) {
        String pngFileName = null;
        if (stickerId != null) {
            File stickerFolder = new File(getStickerFolder(stickerId));
            if (stickerFolder.exists() && stickerFolder.isDirectory()) {
                for (File file : stickerFolder.listFiles()) {
                    if (!file.isDirectory() && "png".equals(getExtension(file.getName()))) {
                        pngFileName = extractBaseName(file.getName());
                        break;
                    }
                }
            }

        }

        return pngFileName;
    }

    /**
     * Same lookup as getPngFileName, for the zip file.
     */
    public static String getZipFileName(String stickerId) {
        String zipFileName = null;
        if (stickerId != null) {
            File stickerFolder = new File(getStickerFolder(stickerId));
            if (stickerFolder.exists() && stickerFolder.isDirectory()) {
                for (File file : stickerFolder.listFiles()) {
                    if (!file.isDirectory() && "zip".equals(getExtension(file.getName()))) {
                        zipFileName = extractBaseName(file.getName());
                        break;
                    }
                }
            }

        }

        return zipFileName;
    }

    /**
     * Same lookup as getPngFileName, for the json file.
     */
    public static String getJsonFileName(String stickerId) {
        String jsonFileName = null;
        if (stickerId != null) {
            File stickerFolder = new File(getStickerFolder(stickerId));
            if (stickerFolder.exists() && stickerFolder.isDirectory()) {
                for (File file : stickerFolder.listFiles()) {
                    if (!file.isDirectory() && "json".equals(getExtension(file.getName()))) {
                        jsonFileName = extractBaseName(file.getName());
                        break;
                    }
                }
            }

        }

        return jsonFileName;
    }

    /**
     * Appends ".png" to the given value without any checks.
     */
    public static String toPngName(String imageMd5) {
        return imageMd5 + ".png";
    }

    /**
     * Takes the last path segment up to its first dot, e.g. "a/b/face.v2.zip" gives "face.zip". A
     * null url throws inside the try and falls back to the generated id, which is created
     * even when unused.
     */
    public static String toZipName(String url) {
        String result = null;
        String fallbackName = IdGenerator.generate();
        try{
            int segmentCount = url.split("/").length;
            result = url.split("/")[segmentCount - 1].replace(".","/").split("/")[0];
        }catch (Exception ignored){

        }
        return (result != null ? result : fallbackName) + ".zip";
    }

    /**
     * Same parsing and fallback as toZipName, with a .json suffix; for example, "x/y/data.1.json"
     * gives "data.json".
     */
    public static String toJsonName(String url) {
        String result = null;
        String fallbackName = IdGenerator.generate();
        try{
            int segmentCount = url.split("/").length;
            result = url.split("/")[segmentCount - 1].replace(".","/").split("/")[0];
        }catch (Exception ignored){

        }
        return (result != null ? result : fallbackName) + ".json";
    }

    /**
     * A missing sticker root gives an empty list, and entries that are not directories are skipped
     * inside readSticker. The comparator only delegates to Sticker.compareTo.
     */
    public static List<DynamicStickerInfo.Sticker> loadStickers() {
        final File file = new File(stickerDir);
        List<DynamicStickerInfo.Sticker> stickerList = new ArrayList<>();
        if (file.exists()) {
            for (File listFile : file.listFiles()) {
                readSticker(stickerList, listFile);
            }
        }


        Collections.sort(stickerList, new Comparator<DynamicStickerInfo.Sticker>() {
            @Override
            public int compare(DynamicStickerInfo.Sticker lhs, DynamicStickerInfo.Sticker rhs) {
                return lhs.compareTo(rhs);
            }
        });
        return stickerList;
    }

    /**
     * Builds one sticker per folder. The id is the folder name up to its first dot, and image is a
     * full path rebuilt from that id, while url and jsonUrl keep bare file names. If a folder
     * holds several files of one type, the last one listed wins, unlike the getPngFileName-style
     * lookups, which stop at the first.
     */
    private static void readSticker(List<DynamicStickerInfo.Sticker> stickerList, File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            DynamicStickerInfo.Sticker sticker = new DynamicStickerInfo.Sticker();
            sticker.setStickerId(extractBaseName(file.getName()));
            sticker.setModifyTime(file.lastModified());

            for (File fileInDir : files) {
                if (!fileInDir.isDirectory()) {
                    if ("png".equals(getExtension(fileInDir.getName()))) {
                        sticker.setImage(getStickerFolder(sticker.getStickerId()) + "/" + fileInDir.getName());
                    } else if ("zip".equals(getExtension(fileInDir.getName()))) {
                        sticker.setUrl(fileInDir.getName());
                    } else if ("json".equals(getExtension(fileInDir.getName()))) {
                        sticker.setJsonUrl(fileInDir.getName());
                    }
                }
            }

            //检测文件存在
            if (sticker.getStickerId() != null && sticker.getImage() != null
                    && sticker.getUrl() != null && sticker.getJsonUrl() != null) {
                stickerList.add(sticker);
            }
        }

    }

    /**
     * Returns null instead of throwing when url is null. For a name without a dot, the whole last
     * segment comes back, for example "LICENSE".
     */
    private static String extractBaseName(String url) {
        String name = null;
        try {
            int arrayLength = url.split("/").length;
            name = url.split("/")[arrayLength - 1].replace(".", "/").split("/")[0];
        } catch (Exception ignored) {

        }
        return name;
    }

    /**
     * Dots become separators, so the piece after the last dot or slash is returned: "face.v2.png"
     * gives "png", and a name with no dot returns itself. A null url gives null.
     */
    private static String getExtension(String url) {
        String name = null;
        try {
            String name0 = url.replace(".", "/");
            int arrayLength = name0.split("/").length;
            name = name0.split("/")[arrayLength - 1];
        } catch (Exception ignored) {
        }
        return name;
    }

    /**
     * Deletes children depth-first and stops at the first failure, returning false and leaving the
     * remaining entries and the directory in place. A plain file skips the loop and is deleted
     * directly.
     */
    public static boolean deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(directory, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return directory.delete();
    }

    /**
     * A missing or empty file has length 0 and yields a new empty map; otherwise the lines are
     * joined without newlines and parsed. Read errors are only printed. If one happens before
     * builder is created, String.valueOf gives "null" and Gson returns null, so callers can
     * receive null. Malformed JSON makes fromJson throw, since that call sits outside the try.
     */
    public static HashMap<String,String> loadCategoryMap() {
        final File loadFile = new File(categoryDir, categoryFileName);
        FileInputStream fis;
        StringBuilder builder = null;
        try {
            if(loadFile.length() == 0){
                return new HashMap<>();
            }
            fis = new FileInputStream(loadFile);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            builder = new StringBuilder();
            String dataInfo;
            while ((dataInfo = br.readLine())!=null){
                builder.append(dataInfo);
            }
            br.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Type type = new TypeToken<HashMap<String,String>>() {
        }.getType();
        Gson converter = new Gson();
        HashMap<String,String> model =
                converter.fromJson(String.valueOf(builder), type);
        return model;
    }

    /**
     * Creates the directory if needed and overwrites the file with the map's JSON, since
     * FileOutputStream truncates the old content. Bytes use the platform default charset, matching
     * the default-charset reader in loadCategoryMap. Errors are printed and not passed back to the
     * caller.
     */
    public static void saveCategoryMap(HashMap<String,String> model) {
        File path = new File(categoryDir);
        path.mkdirs();
        Gson converter = new Gson();
        String json = converter.toJson(model);
        final File saveFile;
        try {
            saveFile = new File(categoryDir, categoryFileName);
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(saveFile);
            try {
                fos.write(json.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Same reading, empty-file and failure behavior as loadCategoryMap, for the use record file
     * under myStickerDir.
     */
    public static HashMap<String, String> loadUseRecord() {
        final File loadFile = new File(myStickerDir, useRecordFileName);
        FileInputStream fis;
        StringBuilder builder = null;
        try {
            if(loadFile.length() == 0){
                return new HashMap<>();
            }
            fis = new FileInputStream(loadFile);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            builder = new StringBuilder();
            String dataInfo;
            while ((dataInfo = br.readLine())!=null){
                builder.append(dataInfo);
            }
            br.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        Gson converter = new Gson();
        HashMap<String, String> model =
                converter.fromJson(String.valueOf(builder), type);
        return model;
    }

    /**
     * Same write pattern as saveCategoryMap, for the use record file.
     */
    public static void saveUseRecord(HashMap<String, String> model) {
        File path = new File(myStickerDir);
        path.mkdirs();
        Gson converter = new Gson();
        String json = converter.toJson(model);
        final File saveFile;
        try {
            saveFile = new File(myStickerDir, useRecordFileName);
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(saveFile);
            try {
                fos.write(json.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or empty file gives a new default StBeautyInfo; otherwise the content is parsed
     * into one. The null and exception outcomes are the same as in loadCategoryMap.
     */
    public static StBeautyInfo loadBeautyInfo(String effectPath) {
        final File loadFile = new File(effectPath);
        FileInputStream fis;
        StringBuilder builder = null;
        try {
            if(loadFile.length() == 0){
                return new StBeautyInfo();
            }
            fis = new FileInputStream(loadFile);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            builder = new StringBuilder();
            String dataInfo;
            while ((dataInfo = br.readLine())!=null){
                builder.append(dataInfo);
            }
            br.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Gson converter = new Gson();
        StBeautyInfo beautyInfo = converter.fromJson(
                String.valueOf(builder), StBeautyInfo.class);
        return beautyInfo;
    }


}
