/*
 * Expects the poll interval to be parsed from its system property when numeric and to be 1 for
 * text like "seven"; the property is cleared after each test.
 */
package com.talrolia.agents.autoupdate;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class ConfigurationTest
{
   @After
   public void clear()
   {
      System.clearProperty(Configuration.AUTOUPDATE_POLL_MINUTES_KEY);
   }

   @Test
   public void pollMinutesTakesANumberAndKeepsOneOtherwise()
   {
      System.setProperty(Configuration.AUTOUPDATE_POLL_MINUTES_KEY, "7");
      assertEquals(7, Configuration.getAutoupdatePollMinutes());

      System.setProperty(Configuration.AUTOUPDATE_POLL_MINUTES_KEY, "seven");
      assertEquals(1, Configuration.getAutoupdatePollMinutes());
   }
}
