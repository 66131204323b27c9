/*
 * Runs one RestartProcess twice with the channel status PAUSED and reads what the service log
 * gained. With Restart=no nothing is logged. After the same file is rewritten with Restart=TRUE, a
 * stop then a start must be logged, so the flag is read again on each run and the uppercase TRUE
 * counts as yes.
 */
package com.talrolia.agents.autoupdate;

import static org.junit.Assert.assertEquals;

import com.talrolia.agents.io.AgentChannel;

import java.io.File;

import org.junit.Test;

/** Needs the stand-in stubs/agent-service installed as /etc/init.d/agent-service. */
public class RestartProcessTest
{
   @Test
   public void restartStopsAndStartsTheServiceOnlyWhenAsked() throws Exception
   {
      File installDir = TestFiles.emptyDir("restart-install");
      File file = TestFiles.targetFile("restart.properties", "PRODUCT=demo", "VERSION=1.0",
            "SERVICE_NAME=agent-service", "Restart=no");
      RestartProcess restart = new RestartProcess(new Target(file, installDir));
      AgentChannel.getInstance(TestFiles.PRODUCTS).setStatus(AgentChannel.Status.PAUSED);
      // Log length before both runs; each assertion compares only text appended after it, so
      // entries from earlier tests are ignored and the second expectation also proves the first
      // run logged nothing.
      long serviceLog = TestFiles.SERVICE_LOG.length();

      restart.run();
      assertEquals("", TestFiles.serviceLogSince(serviceLog));

      TestFiles.targetFile("restart.properties", "PRODUCT=demo", "VERSION=1.0",
            "SERVICE_NAME=agent-service", "Restart=TRUE");
      restart.run();
      assertEquals("agent-service stop\nagent-service start\n",
            TestFiles.serviceLogSince(serviceLog));
   }
}
