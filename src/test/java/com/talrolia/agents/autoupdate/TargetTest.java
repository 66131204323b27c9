/*
 * Exercises Target.requestAgentPauseBeforeRestart against the AgentChannel file in PRODUCTS. In
 * the first test a thread plays the agent: it polls the channel file until it reads SUSPEND, then
 * replaces the file with PAUSED, and the request must return true. In the second the channel file
 * is truncated to zero bytes and the channel told of the change, and the request must return
 * false.
 */
package com.talrolia.agents.autoupdate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrolia.agents.io.AgentChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;

public class TargetTest
{
   private Target target;
   private AgentChannel channel;
   private File channelFile;

   @Before
   public void setUp() throws IOException
   {
      File file = TestFiles.targetFile("agent.properties", "PRODUCT=demo", "VERSION=1.0", "SERVICE_NAME=agent-service");
      target = new Target(file, TestFiles.emptyDir("agent-install"));
      channel = AgentChannel.getInstance(TestFiles.PRODUCTS);
      // The tests read and write this file directly, so the name must match the file the channel
      // instance keeps in PRODUCTS.
      channelFile = new File(TestFiles.PRODUCTS, "AgentChannel.dat");
   }

   @Test
   public void runningAgentIsSuspendedAndPauses() throws Exception
   {
      channel.setStatus(AgentChannel.Status.RUNNING);
      Thread agent = new Thread()
      {
         @Override
         public void run()
         {
            try
            {
               // Polls every 100 ms; readChannel gives "" while the file is empty or unreadable,
               // so the loop simply tries again.
               while (!"SUSPEND".equals(readChannel()))
               {
                  Thread.sleep(100);
               }
               // Written beside the channel and moved onto it, so the daemon never reads it half-written.
               File written = new File(TestFiles.PRODUCTS, "AgentChannel.new");
               try (DataOutputStream out = new DataOutputStream(new FileOutputStream(written)))
               {
                  out.writeUTF("PAUSED");
               }
               Files.move(written.toPath(), channelFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
            catch (Exception stop)
            {
            }
         }
      };
      agent.start();

      // True here requires the request to have written SUSPEND and then seen the PAUSED the thread
      // moved into place.
      assertTrue(target.requestAgentPauseBeforeRestart());
      // Ends the thread if it is still polling: the interrupt makes sleep throw, and the empty
      // catch lets run return.
      agent.interrupt();
   }

   @Test
   public void emptyChannelIsNotGraceful() throws Exception
   {
      new FileOutputStream(channelFile).close();
      // The channel is told of the change so it reads the empty file rather than keeping a status
      // it already held from earlier tests.
      channel.onFileChange();

      assertFalse(target.requestAgentPauseBeforeRestart());
   }

   /**
    * readUTF on an empty or partly written file throws an IOException such as EOFException, which
    * is mapped to "".
    */
   private String readChannel()
   {
      try (DataInputStream in = new DataInputStream(new FileInputStream(channelFile)))
      {
         return in.readUTF();
      }
      catch (IOException emptyOrBeingWritten)
      {
         return "";
      }
   }
}
