/*
 * Exercises AttachmentUtils on zips held in the temporary file cache. It covers progress
 * percentages, reading record numbers out of entry names, and uploading only pictures whose name
 * matches the record's expected name. The zip helper writes the entries and returns the cache URL
 * that the utilities take as input.
 */
package kd.hrmp.hric.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

class AttachmentUtilsTest {

    private static String zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Entry names and contents are encoded in GBK.
        try (ZipOutputStream out = new ZipOutputStream(bytes, Charset.forName("GBK"))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("content of " + name).getBytes(Charset.forName("GBK")));
                out.closeEntry();
            }
        }
        // Kept for an hour. The returned URL is the key used in the maps and lists passed to
        // AttachmentUtils.
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
            .saveAsUrl("pics.zip", new ByteArrayInputStream(bytes.toByteArray()), 3600);
    }

    @Test
    void progressIsAPercentageThatStopsAt99UntilEveryFileIsDone() {
        Map<String, Object> map = new HashMap<>();
        map.put("count", 3);
        assertEquals(0, AttachmentUtils.getProgressValue(map, 0));
        // One of three done is 33.3 and gives 33, with the fraction cut off.
        assertEquals(33, AttachmentUtils.getProgressValue(map, 1));
        assertEquals(100, AttachmentUtils.getProgressValue(map, 3));
        map.put("count", 1000);
        // 998 of 1000 is 99.8 and gives 99. Only a finished count reaches 100.
        assertEquals(99, AttachmentUtils.getProgressValue(map, 998));
        map.put("count", 0);
        // A zero count gives 100 instead of dividing by zero.
        assertEquals(100, AttachmentUtils.getProgressValue(map, 0));
    }

    @Test
    void numbersAreReadFromFileNamesByEntityAndUniqueType() throws IOException {
        // The directory entry empty/ yields no number, and the dir/ prefix is dropped from the
        // first name.
        String url = zip("dir/E001+Zhang.jpg", "E002+Li.png", "empty/");
        Map<String, String> zipMap = Collections.singletonMap(url, "pics.zip");

        // For the head picture entity, type A takes the part before the plus and type B the whole
        // base name. For the contract entity, type A takes the part after the plus.
        assertEquals(Arrays.asList("E001", "E002"), AttachmentUtils.getIdsByZip(zipMap, "hric_perheadpicinit", "A"));
        assertEquals(Arrays.asList("E001+Zhang", "E002+Li"), AttachmentUtils.getIdsByZip(zipMap, "hric_perheadpicinit", "B"));
        assertEquals(Arrays.asList("Zhang", "Li"), AttachmentUtils.getIdsByZip(zipMap, "hric_contractinit", "A"));
        assertEquals(2, AttachmentUtils.analyzeZip(zipMap).size());
        assertTrue(AttachmentUtils.checkUrlExist(url));
    }

    @Test
    void uploadsOnlyFilesWhoseNameMatchesTheRecord() throws IOException {
        String url = zip("E001+Zhang.jpg", "E002+Wrong.jpg", "E003+Nobody.jpg");
        Map<String, Object> nameAndNumber = new HashMap<>();
        nameAndNumber.put("E001", "Zhang");
        nameAndNumber.put("E002", "Li");

        List<String> zips = Collections.singletonList(url);
        Map<String, String> result = AttachmentUtils.parseUrl(zips, "hric_perheadpicinit", nameAndNumber, "A");

        // E002's file says Wrong while the record expects Li, so it is marked false. E003 has no
        // record and is left out, leaving two entries.
        assertEquals("false", result.get("E002"));
        assertEquals(2, result.size());
        String path = result.get("E001");
        // The matching file is uploaded under its number with its own extension, and the returned
        // path exists in the image file service.
        assertTrue(path.endsWith("/init/E001.jpg"));
        assertTrue(FileServiceFactory.getImageFileService().exists(path));
        // Messages keyed by number are regrouped by entry name, then by the zip name the entry
        // came from.
        assertEquals(Collections.singletonMap("E001+Zhang.jpg", Collections.singletonMap("pics.zip", "bad")),
            AttachmentUtils.analyzeFileMap(Collections.singletonMap("E001", "bad"),
                Collections.singletonMap("E001+Zhang.jpg", "pics.zip")));
    }
}
