/*
 * Static file-system helpers that create, empty, delete and zip directories, and move their
 * contents. Zipping first collects absolute file paths with listAllFiles, then cuts the root's
 * absolute path from each one to name the entries. Purging recurses depth first so that
 * directories are emptied before they are removed. Most failures show up as boolean results or
 * trace output; zipping traces its IOException and then rethrows it.
 */
package user;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtilities {
    
    private static final int  ZIP_BLOCK = 1024;

// Create a directory in baseDir
    public static boolean createDirectory(File baseDir, String subDir) {
        // Returns false without trying when baseDir is not an existing directory, and also when
        // mkdir fails, for example when subDir already exists, because mkdir creates only one
        // level.
        boolean succeed = false;
        
        if (baseDir.isDirectory()) {
            File newDir = new File(baseDir, subDir);
            succeed = newDir.mkdir();
        }
      return succeed;
    }

// Purge directory
    public static void purgeDirectory(File dir) {
        // dir must be an existing directory, because listFiles returns no array otherwise.
        // Subdirectories are purged before their own delete because File.delete does not remove a
        // non-empty directory.
        for (File file: dir.listFiles()) {
            if (file.isDirectory()) {
                purgeDirectory(file);
            }
            file.delete();
        }
    }
    
// Purge and delete directory
    public static void deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            purgeDirectory(dir);
        }
        dir.delete();
    }
    
// Create zip file
    public static void createZipFile(File rootDir, File outputFile) throws IOException {
        ZipOutputStream zos = null;
        try{
          List<String> fileList = listAllFiles(rootDir);
          zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
          // Create the ZIP file
          // Compress the files
          byte[] buffer = new byte[ZIP_BLOCK];

          debug.trace("Output to Zip : " + outputFile.getAbsolutePath());
          for (String file : fileList) {
                debug.trace("File Added : " + file);
                // Entry names are relative to rootDir and use '/' separators, so /data/sub/a.txt
                // under /data becomes sub/a.txt. Each putNextEntry closes the previous entry, so
                // only the last one needs closeEntry.
                ZipEntry entry = new ZipEntry(getRelativePath(file, rootDir.getAbsolutePath()).replace(File.separatorChar, '/'));
                zos.putNextEntry(entry);
                FileInputStream in = new FileInputStream(file);
                try {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
          }
          zos.closeEntry();
          zos.close();
        }      catch(IOException ex){
            debug.trace(ex);
            // The finally block below still closes the stream and ignores any error from that
            // close.
            throw ex;
        } finally {
            try{
              if (zos != null) zos.close();
            } catch(Exception e){}
        }
    }
    
// Enumerate all files in a directory
    public static List<String> listAllFiles( File node ){
        // Returns absolute paths of regular files only, depth first. Empty directories are not
        // listed, and a path that does not exist gives an empty list.
        List<String> fileList = new ArrayList<>();
        if (node.isFile()) {
            fileList.add(node.getAbsolutePath());
        }
        if (node.isDirectory()) {
          String[] fileNames = node.list();
          for (String filename : fileNames) {
              fileList.addAll(listAllFiles(new File(node, filename)));
          }
        }
        return fileList;
    }
    
    private static String getRelativePath(String file, String root){
        // file must start with root followed by one separator; the +1 skips that separator.
        return file.substring(root.length() + 1, file.length());
    }
    
    public static boolean moveAllFiles(File sourceDir, File targetDir) {
        // Stays true when either argument is not a directory, so moving nothing counts as success.
        // A failed move sets false, but the loop still tries the remaining entries.
        boolean succeed = true;
        if (sourceDir.isDirectory() && targetDir.isDirectory()) {
            String[] fileNames = sourceDir.list();
            for (String filename : fileNames) {
                try {
                    debug.trace("Moving file: " + filename + " From " + sourceDir.getAbsolutePath() + " To " + targetDir.getAbsolutePath());
                    Files.move ((new File(sourceDir, filename)).toPath(), (new File(targetDir, filename)).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    debug.trace(ex);
                    succeed = false;
                }
            }
        }
        return succeed;
    }
    
/**
 * @param args the command line arguments
 */
    public static void main(String[] args) {
        try {
          moveAllFiles(new File("C:\\Users\\someuser\\AppData\\Local\\Temp\\Attachment7539399163222069803"), new File("C:\\Users\\someuser\\AppData\\Local\\Temp\\Attachments"));
         } catch (Exception e) {
            debug.trace(e);
        }
        System.exit(0);
    }
    
    private static void CreateParentDirectory(File targetFile) throws CustomException {
        // Creates any missing ancestors, or throws CustomException when the parent path exists as
        // a non-directory.
        String parentPath = targetFile.getParent();
        File parent = new File(parentPath);
        if (!parent.exists()) {
          parent.mkdirs();
        } else if (!parent.isDirectory()) {
          throw new CustomException("Target file already exists but is not a directory." + parent.getAbsolutePath());
        }
    }

}
