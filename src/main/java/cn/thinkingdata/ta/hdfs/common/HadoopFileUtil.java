package cn.thinkingdata.ta.hdfs.common;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;

public class HadoopFileUtil {
    /**
     * Move or rename a file to a target
     *
     * @param source source file
     * @param dest   target file or dir
     * @return true if the file is moved successfully
     */
    public static boolean move(Path source, Path dest, Configuration conf) throws IOException {
        FileSystem sourceFs = source.getFileSystem(conf);
        FileSystem destFs = dest.getFileSystem(conf);

        Path destDir = dest.getParent();
        if (!destFs.exists(destDir)) {
            destFs.mkdirs(destDir);
        }

        // Renaming is tried only when both paths resolve to the same file system instance.
        if (sourceFs == destFs) {
            try {
                return sourceFs.rename(source, dest);
            } catch (IOException e) {
                // Renames across encryption zones fail, so it falls back to copying and deleting
                // the source.
                if (e.getMessage() != null && e.getMessage().contains("encryption zone")) {
                    return FileUtil.copy(sourceFs, source, destFs, dest, true, true, conf);
                }
                throw e;
            }
        }
        // Across file systems the file is copied and the source deleted, with overwrite enabled.
        return FileUtil.copy(sourceFs, source, destFs, dest, true, true, conf);
    }
}
