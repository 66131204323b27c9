package com.talrolia.agents.autoupdate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The tests' directories. AgentChannel is one instance per JVM, on the directory of the first
 * target file, so every target file stands in PRODUCTS.
 */
final class TestFiles
{
   static final File BASE = new File("target/test-work").getAbsoluteFile();
   static final File PRODUCTS = new File(BASE, "products");
   static final File SERVICE_LOG = new File("/var/log/agent-service.log");

   private TestFiles() {}

   /** An empty directory under BASE. */
   static File emptyDir(String name)
   {
      File dir = new File(BASE, name);
      Util.deleteDir(dir);
      dir.mkdirs();
      return dir;
   }

   static File targetFile(String name, String... lines) throws IOException
   {
      PRODUCTS.mkdirs();
      File file = new File(PRODUCTS, name);
      Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
      return file;
   }

   static String read(File file) throws IOException
   {
      return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
   }

   /** What the stand-in agent service logged after its log had the given length. */
   static String serviceLogSince(long length) throws IOException
   {
      return read(SERVICE_LOG).substring((int) length);
   }
}
