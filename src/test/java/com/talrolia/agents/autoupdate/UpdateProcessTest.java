/*
 * Drives UpdateProcess end to end on a target file whose UPDATE_RESOURCE_URI points to a zip built
 * in memory with update.properties, pre.sh, post.sh and image.zip. A valid archive must be
 * unpacked into the install directory, both scripts run in order, VERSION set to the archive's,
 * the URI removed, the archive, tmp directory and semaphore deleted, and the service stopped then
 * started. Refused archives must leave VERSION, the install directory and the service untouched,
 * yet still delete the source and drop the URI.
 */
package com.talrolia.agents.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.talrolia.agents.io.AgentChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

public class UpdateProcessTest
{
   private File autoupdateDir;
   private File installDir;
   private File marks;
   private byte[] image;

   @Before
   public void setUp() throws IOException
   {
      autoupdateDir = TestFiles.emptyDir("update-au");
      installDir = TestFiles.emptyDir("update-install");
      // UpdateProcess gets only the target path, so the autoupdate and install directories reach
      // it through these properties.
      System.setProperty("lax.dir", autoupdateDir.getPath());
      System.setProperty("lax.root.install.dir", installDir.getPath());
      marks = new File(TestFiles.BASE, "update-marks");
      // The scripts append to this file, so deleting it gives each test a fresh record; delete on
      // a missing file just returns false.
      marks.delete();
      // One entry, sub/file.txt with content "new", which a successful update must place under the
      // install directory.
      image = zip("sub/file.txt", "new");
   }

   @Test
   public void installsTheArchiveAndRecordsItsVersion() throws Exception
   {
      // pre.sh writes its mark only if .active exists in the autoupdate directory when it runs,
      // and post.sh only once the image is unpacked, so "pre\npost\n" proves both ran, in that
      // order, at the right time.
      File archive = archive("update.properties", "VERSION=2.0\n",
            "pre.sh", "#!/bin/sh\ntest -f " + autoupdateDir + "/.active && echo pre >> " + marks + "\n",
            "post.sh", "#!/bin/sh\ntest -f " + installDir + "/sub/file.txt && echo post >> " + marks + "\n",
            "image.zip", image);
      File target = TestFiles.targetFile("product.properties", "PRODUCT=demo", "VERSION=1.0",
            "SERVICE_NAME=agent-service", "UPDATE_RESOURCE_URI=" + archive.toURI());
      AgentChannel.getInstance(TestFiles.PRODUCTS).setStatus(AgentChannel.Status.PAUSED);
      long serviceLog = TestFiles.SERVICE_LOG.length();

      new UpdateProcess(target.getPath()).run();

      assertEquals("new", TestFiles.read(new File(installDir, "sub/file.txt")));
      assertEquals("pre\npost\n", TestFiles.read(marks));
      Properties properties = load(target);
      assertEquals("2.0", properties.getProperty("VERSION"));
      assertNull(properties.getProperty("UPDATE_RESOURCE_URI"));
      // The downloaded source archive must be gone after a successful install.
      assertFalse(archive.exists());
      assertFalse(new File(autoupdateDir, "tmp").exists());
      assertFalse(new File(autoupdateDir, UpdateProcess.SEMAPHORE).exists());
      assertEquals("agent-service stop\nagent-service start\n",
            TestFiles.serviceLogSince(serviceLog));
   }

   @Test
   public void refusedArchivesInstallNothingAndDropTheSource() throws Exception
   {
      String pre = "#!/bin/sh\necho pre >> " + marks + "\n";
      // VERSION equal to the target's 1.0 is refused. The next archive's pre.sh writes its mark
      // and exits 1, so marks ends with exactly one "pre" line, which proves the first archive's
      // pre.sh never ran.
      assertRefused(archive("update.properties", "VERSION=1.0\n", "pre.sh", pre, "image.zip", image), "");
      assertRefused(archive("update.properties", "VERSION=2.0\n", "pre.sh", pre + "exit 1\n", "image.zip", image), "");
      assertEquals("pre\n", TestFiles.read(marks));
      // No update.properties, only the image.
      assertRefused(archive("image.zip", image), "");
      // An entry named ../x is refused, and no x may appear in the autoupdate directory.
      assertRefused(archive("update.properties", "VERSION=2.0\n", "../x", "outside", "image.zip", image), "");
      assertFalse(new File(autoupdateDir, "x").exists());
      // A missing archive is dropped before the service is touched.
      assertRefused(new File(TestFiles.BASE, "missing.zip"), "SERVICE_NAME=agent-service");
   }

   /** Runs the update with the target line given beside PRODUCT, VERSION and the source; the service is never stopped. */
   private void assertRefused(File archive, String targetLine) throws Exception
   {
      // targetLine lets the missing-archive case add SERVICE_NAME, so "no stop logged" is also
      // checked for a target that names a service; the other calls pass "", which writes only an
      // empty line.
      File target = TestFiles.targetFile("product.properties", "PRODUCT=demo", "VERSION=1.0",
            "UPDATE_RESOURCE_URI=" + archive.toURI(), targetLine);
      long serviceLog = TestFiles.SERVICE_LOG.length();

      new UpdateProcess(target.getPath()).run();

      assertFalse(new File(installDir, "sub/file.txt").exists());
      Properties properties = load(target);
      assertEquals("1.0", properties.getProperty("VERSION"));
      assertNull(properties.getProperty("UPDATE_RESOURCE_URI"));
      assertFalse(archive.exists());
      assertFalse(new File(autoupdateDir, UpdateProcess.SEMAPHORE).exists());
      // Only the absence of "stop" is checked, so any other output after the recorded length is
      // tolerated.
      assertFalse(TestFiles.serviceLogSince(serviceLog).contains("stop"));
   }

   private static Properties load(File file) throws IOException
   {
      Properties properties = new Properties();
      try (InputStream in = new FileInputStream(file))
      {
         properties.load(in);
      }
      return properties;
   }

   private static File archive(Object... namesAndContents) throws IOException
   {
      // Every call overwrites the same BASE/update.zip; each run is expected to delete it before
      // the next archive is built.
      File archive = new File(TestFiles.BASE, "update.zip");
      Files.write(archive.toPath(), zip(namesAndContents));
      return archive;
   }

   /** Entry names, each followed by its content as a String or a byte[]. */
   private static byte[] zip(Object... namesAndContents) throws IOException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Closing the stream writes the zip's central directory; without it the bytes would not be a
      // complete archive.
      try (ZipOutputStream zip = new ZipOutputStream(bytes))
      {
         // Arguments go in name/content pairs, two at a time; an odd count throws
         // ArrayIndexOutOfBoundsException, and content other than String or byte[] throws
         // ClassCastException.
         for (int i = 0; i < namesAndContents.length; i += 2)
         {
            Object content = namesAndContents[i + 1];
            zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
            zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
         }
      }
      return bytes.toByteArray();
   }
}
