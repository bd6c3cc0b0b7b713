/*
 * Wraps common Hadoop file system tasks (listing, sizing, format sniffing, moving, deleting,
 * trashing, copying and local transfer) around one Configuration supplied at construction. Each
 * method builds a Path from its argument, resolves the FileSystem for that path's scheme through
 * the shared Configuration, and performs one operation, so paths on different file systems can be
 * mixed across calls. getFileList expands globs and directories into plain file paths; getSize
 * sums their lengths and getInputFormat classifies them with isSeqFile. String overloads delegate
 * to Path overloads, and moves and deletes turn a false result into an IOException.
 */
package cn.thinkingdata.ta.hdfs.common;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.Trash;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;

public class HadoopFsHelper
{
    /**
     * Used by every method to resolve file systems, and also passed to the sequence-file reader,
     * the move helper and FileUtil.copy.
     */
    private final Configuration configuration;

    public HadoopFsHelper(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Resolves the file system that matches the path's scheme and authority under the held
     * configuration.
     */
    public FileSystem getFileSystem(Path path) throws IOException {
        return path.getFileSystem(configuration);
    }

    /**
     * Treats uri as a glob pattern and returns only files: each matching file is added directly,
     * and each matching directory is walked recursively by getAllFiles. For /data/part* matching
     * file a.txt and directory d holding b.txt, the result is [.../a.txt, .../d/b.txt]. globStatus
     * gives null for a missing non-glob path, and an empty array when a pattern matches nothing;
     * both yield an empty list.
     */
    public List<String> getFileList(String uri) throws IOException {
        Path path = new Path(uri);
        FileSystem fs = path.getFileSystem(configuration);
        FileStatus[] fileStatuses = fs.globStatus(path);
        //获取所有的文件列表
        ArrayList<String> fileList = new ArrayList<>();
        if (fileStatuses != null) {
            for (FileStatus status : fileStatuses) {
                if (status.isFile()) {
                    fileList.add(status.getPath().toString());
                }
                else {
                    getAllFiles(fileList, status.getPath().toString());
                }
            }
        }
        return fileList;
    }

    /**
     * 获取传入路径的文件总大小，单位 Byte
     * 可以是文件夹，数据量将是文件夹中所有文件的总和
     *
     * @param uri       路径
     */
    public long getSize(String uri) throws IOException {
        // Adds up the lengths of every file getFileList finds, so a directory or glob counts all
        // files beneath it, at one getFileStatus call per file. An empty match returns 0. The file
        // system is resolved once from uri and reused for every listed file.
        FileSystem fs = new Path(uri).getFileSystem(configuration);
        List<String> fileList = getFileList(uri);
        long totalSize = 0L;
        for (String file : fileList) {
            long fileSize = fs.getFileStatus(new Path(file)).getLen();
            totalSize += fileSize;
        }
        return totalSize;
    }

    public long getFileModifyTimestamp(String uri) throws IOException {
        FileSystem fs = new Path(uri).getFileSystem(configuration);
        // getFileStatus throws FileNotFoundException for a missing path, so no existence check is
        // needed here.
        return fs.getFileStatus(new Path(uri)).getModificationTime();
    }

    public long getFileSize(String uri) throws IOException {
        Path path = new Path(uri);
        FileSystem fs = path.getFileSystem(configuration);
        // For a directory this is the length of the directory entry itself, not the total of its
        // contents; getSize sums the contents.
        return fs.getFileStatus(path).getLen();
    }

    public boolean isSeqFile(String uri) throws IOException {
        Path path = new Path(uri);
        FileSystem fs = path.getFileSystem(configuration);
        // A zero-length file cannot hold a header, so it is rejected before a reader is opened.
        if (fs.getFileStatus(path).getLen() == 0) {
            return false;
        }
        SequenceFile.Reader seqReader = null;
        try {
            // Opening the reader parses the header, so success alone means the file is a
            // SequenceFile; no records are read.
            seqReader = new SequenceFile.Reader(
                    configuration,
                    SequenceFile.Reader.file(fs.makeQualified(path))
            );
        }
        catch (Exception e) {
            // The "not a SequenceFile" failure and a header cut short count as a negative answer;
            // any other open error still returns true.
            if (e instanceof EOFException || e.getMessage().endsWith("not a SequenceFile")) {
                return false;
            }
            return true;
        }
        finally {
            // Runs on every exit path; closeStream accepts the null left behind when the
            // constructor threw.
            IOUtils.closeStream(seqReader);
        }
        return true;
    }

    public String getInputFormat(String dataPath) throws IOException {
        // Every file under dataPath is labelled "seq" or "txt", and any non-SequenceFile, whatever
        // its real format, counts as "txt". Two sequence files plus one text file give {seq, txt}
        // and an IllegalStateException; one kind gives that label, and no files gives
        // FileNotFoundException.
        List<String> fileList = getFileList(dataPath);
        Set<String> typeSet = new HashSet<>();
        if (fileList.size() > 0) {
            for (String file : fileList) {
                if (isSeqFile(file)) {
                    typeSet.add("seq");
                }
                else {
                    typeSet.add("txt");
                }
            }
            if (typeSet.size() > 1) {
                throw new IllegalStateException("Multiple file types in path " + dataPath);
            }
            Iterator<String> iter = typeSet.iterator();
            // The set holds at least one entry because the list was not empty, so the else branch
            // is only a guard.
            if (iter.hasNext()) {
                return iter.next();
            }
            else {
                throw new IllegalStateException("system error");
            }
        }
        else {
            throw new FileNotFoundException("no files found in path " + dataPath);
        }
    }

    /**
     * Reads the first line as text and checks for the "ORC" prefix, so an empty file returns
     * false. Bytes are decoded with the platform charset. Closing the reader also closes the
     * stream opened from fs.
     */
    public boolean isOrcFile(String uri) throws IOException {
        Path path = new Path(uri);
        FileSystem fs = path.getFileSystem(configuration);
        FSDataInputStream inputStream = fs.open(path);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String startLine = reader.readLine();
            return startLine != null && startLine.startsWith("ORC");
        }
    }

    public void move(String sourcePath, String destPath) throws IOException {
        Path source = new Path(sourcePath);
        Path dest = new Path(destPath);
        move(source, dest);
    }

    /**
     * Delegates to HadoopFileUtil.move with the shared configuration and turns a false result into
     * an IOException that names both paths.
     */
    public void move(Path source, Path dest) throws IOException {
        boolean success = HadoopFileUtil.move(source, dest, configuration);
        if (!success) {
            throw new IOException("move file failed!,source: " + source + ", dest: " + dest);
        }
    }

    /**
     * 创建一个空白文件
     *
     * @param filePathStr 文件路径
     */
    public void createEmptyFile(String filePathStr) throws IOException {
        Path filePath = new Path(filePathStr);
        createEmptyFile(filePath);
    }

    public void createEmptyFile(Path filePath) throws IOException {
        FileSystem fs = filePath.getFileSystem(configuration);
        // An existing file or directory at the path is left as it is; the createNewFile result is
        // not checked.
        if (!fs.exists(filePath)) {
            fs.createNewFile(filePath);
        }
    }

    /**
     * 返回指定路径下所有的文件
     */
    public List<String> listAllFiles(String pathStr) throws IOException {
        Path path = new Path(pathStr);
        FileSystem fs = path.getFileSystem(configuration);
        List<String> resultList = new ArrayList<>();
        // Unlike getFileList, the path is not treated as a glob. listFiles with recursive set to
        // true descends into subdirectories and yields files only; a path naming a file yields
        // just that file.
        RemoteIterator<LocatedFileStatus> iterator = fs.listFiles(path, true);
        while (iterator.hasNext()) {
            LocatedFileStatus fileStatus = iterator.next();
            resultList.add(fileStatus.getPath().toString());
        }
        return resultList;
    }

    public List<FileStatus> listAllFileStatus(String pathStr) throws IOException {
        Path path = new Path(pathStr);
        FileSystem fs = path.getFileSystem(configuration);
        List<FileStatus> resultList = new ArrayList<>();
        // Same traversal as listAllFiles, but keeps the full statuses (length, times, block
        // locations) instead of path strings.
        RemoteIterator<LocatedFileStatus> iterator = fs.listFiles(path, true);
        while (iterator.hasNext()) {
            LocatedFileStatus fileStatus = iterator.next();
            resultList.add(fileStatus);
        }
        return resultList;
    }

    public void deleteFileList(List<String> fileList) throws IOException {
        // Deletes non-recursively in list order and stops at the first false result: earlier
        // entries stay deleted, later ones remain. A path that no longer exists also gives false
        // and so ends the loop with an IOException.
        for (String filePath : fileList) {
            Path path = new Path(filePath);
            FileSystem fs = path.getFileSystem(configuration);
            boolean isSuccess = fs.delete(path, false);
            if (!isSuccess) {
                throw new IOException("delete file failed!");
            }
        }
    }

    public void deleteFile(String file) throws IOException {
        Path path = new Path(file);
        deleteFile(path);
    }

    public void deleteFile(Path path) throws IOException {
        FileSystem fs = path.getFileSystem(configuration);
        // Missing paths are skipped, so repeating the call is harmless. An existing path is
        // deleted non-recursively.
        if (fs.exists(path)) {
            boolean isSuccess = fs.delete(path, false);
            if (!isSuccess) {
                throw new IOException("delete file failed!");
            }
        }
    }

    public void moveToTrash(String file) throws IOException {
        Path path = new Path(file);
        moveToTrash(path);
    }

    public void moveToTrash(Path path) throws IOException {
        FileSystem fileSystem = path.getFileSystem(configuration);
        // Does nothing for a missing path. The fallback delete is non-recursive, unlike the one in
        // moveToTrashOrDelete.
        if (fileSystem.exists(path)) {
            // Trash is built on the path's file system and its configuration; if trash refuses (for
            // example when it is disabled), the file is deleted outright.
            Trash trash = new Trash(fileSystem, fileSystem.getConf());
            boolean isSuccess = trash.moveToTrash(path);
            if (!isSuccess) {
                isSuccess = fileSystem.delete(path, false);
                if (!isSuccess) {
                    throw new IOException("delete file failed!");
                }
            }
        }
    }

    public void moveToTrashOrDelete(Path path) throws IOException {
        FileSystem fileSystem = path.getFileSystem(configuration);
        if (!fileSystem.exists(path)) {
            return;
        }
        // Trash is tried only when the scheme is hdfs; paths on other schemes go straight to
        // deletion.
        if ("hdfs".equals(fileSystem.getUri().getScheme())) {
            Trash trash = new Trash(fileSystem, fileSystem.getConf());
            if (trash.moveToTrash(path)) {
                return;
            }
        }
        // Recursive, so whole directories are removed when trash is skipped or refuses the path.
        if (!fileSystem.delete(path, true)) {
            throw new IOException("Failed to delete path " + path);
        }
    }

    public void deleteDir(String dir) throws IOException {
        Path path = new Path(dir);
        deleteDir(path);
    }

    public void deleteDir(Path path) throws IOException {
        FileSystem fs = path.getFileSystem(configuration);
        // Recursive delete of an existing path; missing paths are ignored.
        if (fs.exists(path)) {
            boolean isSuccess = fs.delete(path, true);
            if (!isSuccess) {
                throw new IOException("delete file failed!");
            }
        }
    }

    /**
     * @param fileList 文件列表
     * @param uri        路径
     */
    private void getAllFiles(ArrayList<String> fileList, String uri) throws IOException {
        //递归获取所有的文件列表
        Path path = new Path(uri);
        FileSystem fs = path.getFileSystem(configuration);
        // Depth-first walk that appends every file below uri in listStatus order. Directories only
        // drive the recursion and are never added, so empty ones contribute nothing.
        FileStatus[] fileStatuses = fs.listStatus(path);
        for (FileStatus status : fileStatuses) {
            if (status.isFile()) {
                fileList.add(status.getPath().toString());
            }
            else {
                getAllFiles(fileList, status.getPath().toString());
            }
        }
    }

    /**
     * 不递归获取该路径下的所有文件
     */
    public List<String> getFileListWithoutRecur(String uri) throws IOException {
        List<String> fileList = new ArrayList<>();
        Path path = new Path(uri);
        FileSystem fs = path.getFileSystem(configuration);
        // Looks only at direct children and drops subdirectories. When uri names a file,
        // listStatus returns that file, so it comes back alone.
        FileStatus[] fileStatuses = fs.listStatus(path);
        for (FileStatus fileStatus : fileStatuses) {
            //对每个文件FileStatus进行解析
            if (fileStatus.isFile()) {
                //添加文件的path到文件列表中
                fileList.add(fileStatus.getPath().toString());
            }
        }
        return fileList;
    }

    public List<String> getPathListWithoutRecur(String uri) throws IOException {
        Path path = new Path(uri);
        // Unlike getFileListWithoutRecur, this keeps directories among the direct children.
        return getFileStatusListWithoutRecur(path).stream().map(s -> s.getPath().toString()).collect(Collectors.toList());
    }

    public List<Path> getPathListWithoutRecur(Path path) throws IOException {
        return getFileStatusListWithoutRecur(path).stream().map(FileStatus::getPath).collect(Collectors.toList());
    }

    public List<FileStatus> getFileStatusListWithoutRecur(String uri) throws IOException {
        Path path = new Path(uri);
        return getFileStatusListWithoutRecur(path);
    }

    public List<FileStatus> getFileStatusListWithoutRecur(Path path) throws IOException {
        FileSystem fs = path.getFileSystem(configuration);
        FileStatus[] fileStatuses = fs.listStatus(path);
        // Copied into an ArrayList so callers can add or remove entries; the list from
        // Arrays.asList alone is fixed-size.
        return new ArrayList<>(Arrays.asList(fileStatuses));
    }

    /**
     * 判断路径是否存在
     */
    public boolean isPathExists(String pathStr) throws IOException {
        Path path = new Path(pathStr);
        return isPathExists(path);
    }

    public boolean isPathExists(Path path) throws IOException {
        FileSystem fs = path.getFileSystem(configuration);
        return fs.exists(path);
    }

    /**
     * 下载一个hdfs文件夹到本地
     */
    public void downloadHdfsDir(String hdfsDir, String localDir) throws IOException {
        Path hdfsPath = new Path(hdfsDir);
        Path localPath = new Path(localDir);
        downloadHdfsDir(hdfsPath, localPath);
    }

    /**
     * 下载一个hdfs文件夹到本地
     */
    public void downloadHdfsDir(Path hdfsPath, Path localPath) throws IOException {
        FileSystem fs = hdfsPath.getFileSystem(configuration);
        // The source stays in place, and a directory is copied together with its contents.
        fs.copyToLocalFile(hdfsPath, localPath);
    }

    /**
     * 上传本地文件夹到hdfs
     */
    public void uploadLocalDir(String localDir, String hdfsDir) throws IOException {
        Path hdfsPath = new Path(hdfsDir);
        Path localPath = new Path(localDir);
        uploadLocalDir(localPath, hdfsPath);
    }

    public void uploadLocalDir(Path localPath, Path hdfsPath) throws IOException {
        // The file system is resolved from the destination because the source side is local.
        FileSystem fs = hdfsPath.getFileSystem(configuration);
        fs.copyFromLocalFile(localPath, hdfsPath);
    }

    /**
     * 新建文件夹
     */
    public void mkdir(String hdfsDir) throws IOException {
        Path hdfsPath = new Path(hdfsDir);
        mkdir(hdfsPath);
    }

    public void mkdir(Path hdfsPath) throws IOException {
        FileSystem fs = hdfsPath.getFileSystem(configuration);
        // Missing parent directories are created as well; the boolean result is not checked.
        fs.mkdirs(hdfsPath);
    }

    public void copy(String srcStr, String dstStr) throws IOException {
        Path src = new Path(srcStr);
        Path dst = new Path(dstStr);
        copy(src, dst);
    }

    public void copy(Path src, Path dst) throws IOException {
        // Each side resolves its own file system, so a copy can cross schemes. The two false flags
        // keep the source and forbid overwriting, so an existing target file makes FileUtil.copy
        // throw; the boolean it returns is ignored.
        FileSystem srcFS = src.getFileSystem(configuration);
        FileSystem dstFS = dst.getFileSystem(configuration);
        FileUtil.copy(srcFS, src, dstFS, dst, false, false, configuration);
    }
}
