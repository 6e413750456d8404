/*
 * Backs up and restores the group files in the GroupStore root directory through the Android
 * backup service. onBackup sends each file as an entity keyed by its file name, but only when some
 * file is newer than the time stored in the previous state. onRestore writes each entity back to a
 * file of that name. Both hold the PhoneNumberGroup lock for the file name while touching the
 * file.
 */
package fi.quabevo.smswizard;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import fi.quabevo.smswizard.sms.GroupStore;
import fi.quabevo.smswizard.sms.PhoneNumberGroup;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SmswizardBackupAgent extends BackupAgent {

  @Override
  public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
    FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());
    DataInputStream in = new DataInputStream(instream);

    File rootDirectory = new File(GroupStore.getRootDirectory());
    File[] lists = rootDirectory.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname.isFile();
      }
    });

    // Newest modification time among the files, which stays 0 for an empty directory; for example,
    // files modified at 1000 and 1500 give 1500.
    long lastSaveTime = 0;
    for (File list : lists) {
      if (list.lastModified() > lastSaveTime) {
        lastSaveTime = list.lastModified();
      }
    }

    boolean backupNeeded;
    try {
      long lastBackupTime = in.readLong();
      // A stored 1200 against 1500 starts a backup, while a stored 1500 skips it because nothing
      // changed since then.
      backupNeeded = lastBackupTime < lastSaveTime;
    }
    catch (IOException e) {
      backupNeeded = true;
      // Error when reading backup state.
      // Previous backup might not exists or it has failed.
    }

    if (backupNeeded) {
      for (File list : lists) {
        // Each file is buffered whole in memory and the entity size is an int, so files longer
        // than that range are left out.
        if (list.length() > Integer.MAX_VALUE) {
          continue;
        }

        int lenght;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        synchronized (PhoneNumberGroup.lockFor(list.getName())) {
          BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(list));
          byte[] bytes = new byte[2048];
          try {
            while ((lenght = fileIn.read(bytes)) != -1) {
              buffer.write(bytes, 0, lenght);
            }
          } finally {
            fileIn.close();
          }
        }

        data.writeEntityHeader(list.getName(), buffer.size());
        data.writeEntityData(buffer.toByteArray(), buffer.size());
      }
    }

    // Record new backup state
    FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
    DataOutputStream out = new DataOutputStream(outstream);
    // The state is written even when no backup was needed, so the next run compares against the
    // newest time seen.
    out.writeLong(lastSaveTime);
    out.flush();
  }

  @Override
  public void onRestore(BackupDataInput input, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
    File rootDirectory = new File(GroupStore.getRootDirectory());
    rootDirectory.mkdirs();
    while (input.readNextHeader()) {
      try {
        String key = input.getKey();
        int length = input.getDataSize();

        File list = new File(rootDirectory, key);

        // A key such as ../other resolves outside the root and is skipped instead of written.
        if (!isInsideDirectory(rootDirectory, list)) {
          input.skipEntityData();
          continue;
        }

        synchronized (PhoneNumberGroup.lockFor(list.getName())) {
          FileOutputStream out = new FileOutputStream(list);
          byte[] buffer = new byte[length];
          input.readEntityData(buffer, 0, length);
          out.write(buffer);
          out.close();
        }
      }
      catch (IOException e) {
        // A failed entity is printed and the loop moves on to the next header.
        e.printStackTrace();
      }
    }

    FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
    DataOutputStream out = new DataOutputStream(outstream);
    out.writeLong(System.currentTimeMillis());
    out.flush();
  }

  private static boolean isInsideDirectory(File directory, File file) throws IOException {
    String directoryPath = directory.getCanonicalPath();
    // The trailing separator stops a sibling such as /root2/x from passing a prefix test for
    // /root, and makes a key that resolves to the root itself fail.
    if (!directoryPath.endsWith(File.separator)) {
      directoryPath += File.separator;
    }
    return file.getCanonicalPath().startsWith(directoryPath);
  }


}
