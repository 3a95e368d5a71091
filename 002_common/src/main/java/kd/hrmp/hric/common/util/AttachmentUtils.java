/*
 * Helpers for bulk attachment import. They read files from the temporary file cache or the
 * attachment file service, report progress and a stop flag, and unpack uploaded zip archives. Zip
 * archives are fetched from the temporary file cache by path, and their entry names are decoded as
 * GBK. parseUrl and getIdsByZip reduce each entry name to an employee or contract number using the
 * same naming rules. parseUrl uploads matching entries and returns number-to-path results, while
 * analyzeZip and analyzeFileMap tie entry names back to their archive so that error values can be
 * attached to file names. All methods are static and keep no state between calls.
 */
package kd.hrmp.hric.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.constants.AppConstants;

public class AttachmentUtils {

    private static Log LOG = LogFactory.getLog(AttachmentUtils.class);

    /**
     * Substring that routes a URL to the attachment file service, with the text after "path=" used
     * as the file path.
     */
    private static String PATH = "path";

    /**
     * Substring that marks a temporary-file-cache URL. It is checked before PATH, so a URL
     * containing both goes to the cache.
     */
    private static String CONFIG_KEY = "configKey";

    /**
     * Returns false when the URL contains neither marker. Both tests are plain substring checks,
     * so "path" appearing anywhere in the URL selects the second branch.
     */
    public static boolean checkUrlExist(String url) {
        boolean isRealURL = false;
        if (url.contains(CONFIG_KEY)) {
            isRealURL = CacheFactory.getCommonCacheFactory().getTempFileCache().exists(url);
        } else if (url.contains(PATH)) {
            // Keeps everything after the first "path=", e.g. "a=1&path=dir/f.pdf" becomes
            // "dir/f.pdf".
            String pathURL = url.substring(url.indexOf("path=") + 5, url.length());
            isRealURL = FileServiceFactory.getAttachmentFileService().exists(pathURL);
        }
        return isRealURL;
    }

    /**
     * Unlike checkUrlExist, a URL with neither marker is passed whole to the attachment file
     * service as a file path.
     */
    public static InputStream getInputStream(String url) {
        InputStream is;
        if (url.contains(CONFIG_KEY)) {
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            is = tempFileCache.getInputStream(url);
        } else {
            if (url.contains(PATH)) {
                url = url.substring(url.indexOf("path=") + 5, url.length());
            }
            is = FileServiceFactory.getAttachmentFileService().getInputStream(url);
        }
        return is;
    }

    /**
     * Reads the Boolean flag cached under the value of the map's "annexinittype" entry. A missing
     * cache entry and a cache error both count as not stopped.
     */
    public static boolean handleStop(Map<String,Object> map) {
        // The map must hold "annexinittype", because toString is called on the value directly.
        String annexInitType = map.get("annexinittype").toString();
        Boolean isStop = false;
        try {
            isStop = Optional.ofNullable(HricCacheUtils.get(annexInitType,Boolean.class)).orElseGet(() -> false);
        } catch (Exception e) {
            LOG.error("Failed to retrieve data from cache:{}",annexInitType);
        }
        return isStop;
    }

    /**
     * Converts count processed items, out of the map's "count" total, into a whole percentage.
     */
    public static int getProgressValue(Map<String,Object> map, int count) {
        BigDecimal countBig = new BigDecimal(count);
        BigDecimal totalBig = new BigDecimal(ConvertUtils.toInteger(map.get("count")));
        // A zero total reports 100 at once, which also avoids dividing by zero.
        if(totalBig.compareTo(new BigDecimal(0)) == 0){
            return 100;
        }
        if(count ==0){
            return count;
        }
        // The ratio is rounded half-up to two places before scaling, e.g. 1 of 3 gives 0.33 and so
        // 33. intValue then drops any fraction.
        BigDecimal result = countBig.divide(totalBig, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
        //若进度等于100则需要判断附件解析是否全部执行完
        if (result.compareTo(new BigDecimal(100)) == 0) {
            // Rounding can reach 100 before all items are done, e.g. 199 of 200 gives 0.995,
            // rounded to 1.00. Such cases report 99, so 100 is returned here only when count
            // equals the total.
            if (totalBig.subtract(countBig).compareTo(new BigDecimal(0)) != 0) {
                return 99;
            }
        }

        return result.intValue();
    }

    /**
     * Builds a stateful predicate for stream filtering that passes only the first element seen for
     * each extracted key. The concurrent map lets it run in parallel streams. Reusing one
     * predicate instance carries the seen keys over to the next stream. Keys must not be null,
     * because ConcurrentHashMap rejects null keys.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * Reads every zip in zipPathList from the temporary file cache, derives a number and an
     * optional person name from each entry's file name, and uploads the entry when it matches
     * nameAndNumberMap. The result maps each matched number to its stored file path, or to the
     * string "false" when the name check fails. Numbers absent from nameAndNumberMap are left out,
     * and a later entry with the same number overwrites an earlier one.
     */
    public static Map<String, String> parseUrl(List<String> zipPathList, String entityId, Map<String, Object> nameAndNumberMap, String uniqueType) {
        LOG.info("AttachmentUtils parseUrl start entityId : {}, filePathList size {}, nameAndNumberMap size {}  ", entityId, zipPathList.size(), nameAndNumberMap.size());
        FileService fs;
        // 根据实体选择附件文件服务或图片文件服务
        if (HRStringUtils.equals(entityId, "hric_contractinit")) {
            fs = FileServiceFactory.getAttachmentFileService();
        } else {
            fs = FileServiceFactory.getImageFileService();
        }

        // One buffer is reused for every entry of every zip. It is reset after each entry's bytes
        // are copied out, so the contents of different entries never mix.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The tenant and account are read once here and go into every generated storage path.
        RequestContext requestContext = RequestContext.get();

        Map<String, String> resultMap = new HashMap<>(AppConstants.MAP_SIZE);
        String realFileName;
        String name = "";
        // 解析压缩包中的文件并上传附件，出错时停止处理后续压缩包
        for (String filePath : zipPathList) {
            ZipInputStream zipIn = null;
            InputStream bis = null;
            try {
                // Entry names are decoded as GBK rather than the ZipInputStream default of UTF-8.
                zipIn = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(filePath), Charset.forName("GBK"));
                ZipEntry zipEntry;
                while ((zipEntry = zipIn.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        continue;
                    }
                    final byte[] bytes = new byte[1024];
                    int size;
                    // Copies the current entry in 1 KB chunks; read returns -1 at the end of this
                    // entry, not at the end of the whole archive.
                    while ((size = zipIn.read(bytes)) != -1) {
                        bos.write(bytes, 0, size);
                    }
                    bos.flush();
                    // toByteArray returns a copy, so resetting the shared buffer on the next line
                    // does not affect this upload stream.
                    bis = new ByteArrayInputStream(bos.toByteArray());
                    bos.reset();
                    StringBuilder stringBuilder = new StringBuilder();
                    //获取文件后缀
                    String format = zipEntry.getName().substring(zipEntry.getName().lastIndexOf("."));
                    String fileName = zipEntry.getName().trim();
                    if(fileName.indexOf("/") > -1){//去掉目录前缀
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    }
                    // For head pictures with unique type A, a name like "E001+Zhang.jpg" gives
                    // name "Zhang" and stored file name "E001.jpg". Other unique types keep the
                    // file name as it is.
                    if (HRStringUtils.equals(entityId, "hric_perheadpicinit")) {
                        if(HRStringUtils.equals(uniqueType, "A")) {
                            name = fileName.substring(fileName.lastIndexOf("+") + 1, fileName.lastIndexOf("."));
                            fileName = fileName.substring(0, fileName.indexOf("+"));
                            stringBuilder.append(fileName).append(format);
                        }else {
                            stringBuilder.append(fileName);
                        }

                    } else if (HRStringUtils.equals(entityId, "hric_contractinit")) {
                        // For contracts the stored file name is the text after the last "+", e.g.
                        // "Zhang+HT001.pdf" gives "HT001.pdf". Type A also keeps "Zhang" as the
                        // name to check.
                        if(HRStringUtils.equals(uniqueType, "A")){
                            name = fileName.substring(0, fileName.lastIndexOf("+"));
                        }
                        String contractNumber = fileName.substring(fileName.lastIndexOf("+") + 1);
                        stringBuilder.append(contractNumber);
                    }
                    realFileName = stringBuilder.toString();
                    // 获取文件名称前半部分即员工编号或合同编号
                    String number = realFileName.substring(0, realFileName.lastIndexOf("."));
                    // Builds the storage path from the tenant, the account, the fixed "init"
                    // segment and the file name.
                    String pathParam = FileNameUtils.getAttachmentFileName(
                                    requestContext.getTenantId(),
                                    requestContext.getAccountId(),
                                    "init", realFileName);

                    // The generated id changes only the stored name. The number was taken earlier,
                    // so the result stays keyed by the unprefixed number.
                    if (fs.exists(pathParam)) {
                        LOG.info("file exists, generate new file path");
                        // 同名文件加id
                        realFileName = String.join("",
                                ConvertUtils.toString(ID.genLongId()),
                                realFileName);
                        pathParam = FileNameUtils
                                .getAttachmentFileName(
                                        requestContext.getTenantId(),
                                        requestContext.getAccountId(),
                                        "init", realFileName);
                    }
                    FileItem file = new FileItem(realFileName,pathParam, bis);
                    if(nameAndNumberMap.containsKey(number)){
                        //名称与记录一致或唯一标识类型为B时才上传
                        if((HRStringUtils.isNotEmpty(ConvertUtils.toString(nameAndNumberMap.get(number)))
                                        && HRStringUtils.equals(name, ConvertUtils.toString(nameAndNumberMap.get(number))))
                                || HRStringUtils.equals(uniqueType, "B")) {
                            LOG.info("start file upload, realFileName= {}, pathParam = {}", realFileName, pathParam);
                            String fileId = fs.upload(file);
                            LOG.info("upload file success, fileId={}", fileId);
                            resultMap.put(number, pathParam);
                        }else {
                            // A failed check is recorded as the literal string "false" in place of
                            // a path, so callers must tell it apart from real paths.
                            resultMap.put(number, "false");
                        }
                    }
                    // The upload stream is closed for each entry. The finally block closes the
                    // last one again, which has no effect on a byte-array stream.
                    if (bis != null) {
                        bis.close();
                    }
                }
                if (zipIn != null) {
                    zipIn.close();
                }
            } catch (Exception e) {
                // Any failure, including an entry name that does not fit the expected pattern,
                // stops processing. Entries and zips after the failure are skipped, and the method
                // returns what it has collected so far.
                LOG.error("AttachmentUtils parseUrl method has error : ", e.getMessage());
                return resultMap;
            } finally {
                try {
                    if (null != zipIn) {
                        zipIn.close();
                    }
                    if (null != bis) {
                        bis.close();
                    }
                    // Closing a ByteArrayOutputStream has no effect, so the shared buffer still
                    // works for the next zip.
                    bos.close();
                } catch (IOException e) {
                    LOG.error("AttachmentUtils parseUrl method has error : ", e.getMessage());
                }
            }
        }
        return resultMap;
    }

    /**
     * Lists every file entry of each zip, keyed by its full entry name including any directory
     * prefix and mapped to that zip's value from zipMap. When an entry name repeats across zips,
     * the last zip's value is kept. One unreadable zip discards all results and returns an empty
     * map.
     */
    public static Map<String, String> analyzeZip(Map<String, String> zipMap) {

        Map<String, String> map = new HashMap<>(AppConstants.MAP_SIZE);
        for (Map.Entry<String, String> entry : zipMap.entrySet()) {
            ZipInputStream zipIn = null;
            try {
                zipIn = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(entry.getKey()), Charset.forName("GBK"));
                ZipEntry zipEntry;
                while ((zipEntry = zipIn.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        continue;
                    } else {
                        map.put(zipEntry.getName(), entry.getValue());
                    }
                }
            } catch (Exception e) {
                LOG.error("AttachmentUtils analyzeZip method has error : ", e.getMessage());
                return new HashMap<>(AppConstants.MAP_SIZE);
            } finally {
                try {
                    if (null != zipIn) {
                        zipIn.close();
                    }
                } catch (IOException e) {
                    LOG.error("AttachmentUtils analyzeZip method has error : ", e.getMessage());
                }
            }
        }
        return map;
    }

    /**
     * Returns the number derived from each file entry's name, in entry order within each zip,
     * using the same rules as parseUrl. Duplicates are kept. For other entity codes the bare file
     * name is added with its extension. Any failure returns an empty list.
     */
    public static List<String> getIdsByZip(Map<String, String> zipMap, String entityCode, String uniqueType) {

        List<String> numberList = new ArrayList<>(AppConstants.LIST_SIZE);
        for (Map.Entry<String, String> entry : zipMap.entrySet()) {
            ZipInputStream zipIn = null;
            try {
                zipIn = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(entry.getKey()), Charset.forName("GBK"));
                ZipEntry zipEntry;
                while ((zipEntry = zipIn.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        continue;
                    } else {
                        String fileName = zipEntry.getName().trim();
                        if(fileName.indexOf("/") > -1){//去掉目录前缀
                            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                        }
                        if (HRStringUtils.equals(entityCode, "hric_perheadpicinit")) {
                            if(HRStringUtils.equals(uniqueType, "A")) {
                                // Type A keeps the text before the first "+", e.g.
                                // "E001+Zhang.jpg" gives "E001"; other unique types drop the
                                // extension.
                                fileName = fileName.substring(0,fileName.indexOf("+"));
                            }else {
                                fileName = fileName.substring(0,fileName.lastIndexOf("."));
                            }

                        } else if (HRStringUtils.equals(entityCode, "hric_contractinit")) {
                            // Takes the text between the last "+" and the last ".", e.g.
                            // "Zhang+HT001.pdf" gives "HT001".
                            fileName = fileName.substring(fileName.lastIndexOf("+") + 1, fileName.lastIndexOf("."));
                        }
                        numberList.add(fileName);
                    }
                }
            } catch (Exception e) {
                LOG.error("AttachmentUtils getIdsByZip method has error : ", e);
                return new ArrayList<>(AppConstants.LIST_SIZE);
            } finally {
                try {
                    if (null != zipIn) {
                        zipIn.close();
                    }
                } catch (IOException e) {
                    LOG.error("AttachmentUtils getIdsByZip method has error : ", e.getMessage());
                }
            }
        }
        return numberList;
    }

    /**
     * Links each error number to a file name that contains it, e.g. errors {"E001": msg} with
     * files {"E001+Zhang.jpg": "a.zip"} give {"E001+Zhang.jpg": {"a.zip": msg}}. Matching is by
     * substring, so "E00" also matches, and only the first match in fileNameMap's iteration order
     * is used. Numbers with no matching file are dropped.
     */
    public static Map<String, Map<String, String>> analyzeFileMap(Map<String, String> errorFileNumberMap, Map<String, String> fileNameMap) {
        Map<String, Map<String, String>> errorDataMap = new HashMap<>(AppConstants.MAP_SIZE);
        Map<String, String> map;
        for (Map.Entry<String, String> entry : errorFileNumberMap.entrySet()) {
            for (Map.Entry<String, String> fileNameEntry : fileNameMap.entrySet()) {
                if (fileNameEntry.getKey().indexOf(entry.getKey()) > -1) {
                    map = new HashMap<>(1);
                    map.put(fileNameEntry.getValue(), entry.getValue());
                    errorDataMap.put(fileNameEntry.getKey(), map);
                    break;
                }
            }
        }
        return errorDataMap;
    }
}
