/*
 * Creates the destination's parent directory if it is absent and then renames src to dst. If
 * mkdirs or rename returns false, a VerifyException is thrown instead of returning a result.
 */
package cn.thinkingdata.ta.hdfs.common;

import com.google.common.base.Verify;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class FileSystemUtil {

    public static void mkdirsThenRename(FileSystem fileSystem, Path src, Path dst) throws IOException {
        Path dstParent = dst.getParent();
        if (!fileSystem.exists(dstParent)) {
            boolean mkdirsResult = fileSystem.mkdirs(dstParent);
            Verify.verify(mkdirsResult, "mkdirs %s failed", dstParent);
        }
        boolean renameResult = fileSystem.rename(src, dst);
        Verify.verify(renameResult, "rename from %s to %s failed", src, dst);
    }
}
