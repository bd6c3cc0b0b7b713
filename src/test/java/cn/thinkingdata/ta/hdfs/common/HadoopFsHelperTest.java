package cn.thinkingdata.ta.hdfs.common;

import cn.thinkingdata.TestHosts;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * File work and format detection on the test HDFS. Upload and download use Hadoop's local file
 * system, which breaks once Trino's HdfsEnvironment is loaded, so this class never loads it.
 */
public class HadoopFsHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Configuration conf = ConfigurationUtil.createForNameNode(TestHosts.namenode());
    private final HadoopFsHelper helper = new HadoopFsHelper(conf);
    private final String root = TestHosts.newHdfsDir();

    @Test
    public void listsFilesWithGlobsAndRecursion() throws IOException {
        write(root + "/a/1.txt", "x");
        write(root + "/a/sub/2.txt", "yy");
        write(root + "/b/3.txt", "zzz");
        write(root + "/c/4.txt", "wwww");

        assertEquals(Set.of(root + "/a/1.txt", root + "/a/sub/2.txt", root + "/b/3.txt"),
                Set.copyOf(helper.getFileList(root + "/[ab]")));
        assertEquals(List.of(), helper.getFileList(root + "/missing"));
        assertEquals(4, helper.listAllFiles(root).size());
        assertEquals(List.of(root + "/a/1.txt"), helper.getFileListWithoutRecur(root + "/a"));
        assertEquals(Set.of(root + "/a/1.txt", root + "/a/sub"), Set.copyOf(helper.getPathListWithoutRecur(root + "/a")));
        assertEquals(10, helper.getSize(root));
        assertTrue(helper.getFileModifyTimestamp(root + "/a/1.txt") > 0);
    }

    @Test
    public void createsCopiesAndMoves() throws IOException {
        helper.mkdir(root + "/d");
        assertTrue(helper.isPathExists(root + "/d"));
        helper.createEmptyFile(root + "/d/e");
        assertEquals(0, helper.getFileSize(root + "/d/e"));
        write(root + "/d/e", "data");
        helper.createEmptyFile(root + "/d/e");
        assertEquals(4, helper.getFileSize(root + "/d/e"));

        helper.copy(root + "/d/e", root + "/d/f");
        assertEquals(4, helper.getFileSize(root + "/d/f"));
        assertThrows(IOException.class, () -> helper.copy(root + "/d/e", root + "/d/f"));

        helper.move(root + "/d/f", root + "/m/f");
        assertFalse(helper.isPathExists(root + "/d/f"));
        assertThrows(IOException.class, () -> helper.move(root + "/missing", root + "/m/g"));

        assertTrue(HadoopFileUtil.move(new Path(root + "/m/f"), new Path(root + "/n/f"), conf));
        FileSystem fs = helper.getFileSystem(new Path(root));
        FileSystemUtil.mkdirsThenRename(fs, new Path(root + "/n/f"), new Path(root + "/p/q/f"));
        assertEquals(4, helper.getFileSize(root + "/p/q/f"));
        assertFalse(helper.isPathExists(root + "/n/f"));
    }

    @Test
    public void deletesAndMovesToTrash() throws IOException {
        write(root + "/1", "1");
        write(root + "/2", "2");
        write(root + "/dir/3", "3");
        write(root + "/4", "4");
        write(root + "/5/6", "6");
        write(root + "/7", "7");
        write(root + "/8", "8");

        helper.deleteFile(root + "/1");
        helper.deleteFile(root + "/1");
        helper.deleteFileList(List.of(root + "/2"));
        helper.deleteDir(root + "/dir");
        assertFalse(helper.isPathExists(root + "/1") || helper.isPathExists(root + "/2") || helper.isPathExists(root + "/dir"));
        assertThrows(IOException.class, () -> helper.deleteFileList(List.of(root + "/missing")));

        helper.moveToTrash(root + "/4");
        helper.moveToTrashOrDelete(new Path(root + "/5"));
        Configuration localDefault = new Configuration(conf);
        localDefault.set("fs.defaultFS", "file:/");
        localDefault.setBoolean("fs.hdfs.impl.disable.cache", true);
        HadoopFsHelper localDefaultHelper = new HadoopFsHelper(localDefault);
        localDefaultHelper.moveToTrash(root + "/7");
        localDefaultHelper.moveToTrashOrDelete(new Path(root + "/8"));
        String trash = "hdfs://" + TestHosts.namenode() + "/user/" + UserGroupInformation.getCurrentUser().getShortUserName()
                + "/.Trash/Current" + new Path(root).toUri().getPath();
        assertTrue(helper.isPathExists(trash + "/4"));
        assertTrue(helper.isPathExists(trash + "/5/6"));
        assertTrue(helper.isPathExists(trash + "/7") && helper.isPathExists(trash + "/8"));
        assertFalse(helper.isPathExists(root + "/4") || helper.isPathExists(root + "/5"));
    }

    @Test
    public void detectsSequenceAndTextFiles() throws IOException {
        try (SequenceFile.Writer writer = SequenceFile.createWriter(conf,
                SequenceFile.Writer.file(new Path(root + "/seq/1")),
                SequenceFile.Writer.keyClass(Text.class),
                SequenceFile.Writer.valueClass(Text.class))) {
            writer.append(new Text("k"), new Text("v"));
        }
        write(root + "/txt/1", "line\n");
        write(root + "/short", "SEQ\u0006");
        helper.createEmptyFile(root + "/empty");
        helper.copy(root + "/seq/1", root + "/mixed/1");
        helper.copy(root + "/txt/1", root + "/mixed/2");
        helper.mkdir(root + "/nothing");

        assertTrue(helper.isSeqFile(root + "/seq/1"));
        assertFalse(helper.isSeqFile(root + "/txt/1"));
        assertFalse(helper.isSeqFile(root + "/short"));
        assertFalse(helper.isSeqFile(root + "/empty"));
        assertEquals("seq", helper.getInputFormat(root + "/seq"));
        assertEquals("txt", helper.getInputFormat(root + "/txt"));
        assertThrows(IllegalStateException.class, () -> helper.getInputFormat(root + "/mixed"));
        assertThrows(FileNotFoundException.class, () -> helper.getInputFormat(root + "/nothing"));
    }

    @Test
    public void uploadsAndDownloadsDirectories() throws IOException {
        java.nio.file.Path local = folder.newFolder("up").toPath();
        Files.writeString(local.resolve("a.txt"), "hello");
        helper.uploadLocalDir(local.toString(), root + "/up");
        assertEquals(5, helper.getFileSize(root + "/up/a.txt"));

        java.nio.file.Path back = folder.getRoot().toPath().resolve("down");
        helper.downloadHdfsDir(root + "/up", back.toString());
        assertEquals("hello", Files.readString(back.resolve("a.txt")));
    }

    private void write(String path, String text) throws IOException {
        try (FSDataOutputStream out = helper.getFileSystem(new Path(path)).create(new Path(path))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
