/*
 * Database login module whose queries have ${name} placeholders replaced by system property values
 * before use.
 */
package com.syratec.auth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseMacroLoginModule extends DatabaseLoginModule {
  private static Pattern findPattern = Pattern.compile("\\$\\{([^\\}]+)\\}");

  private static String updateWithSystemProperties(String input) {
    StringBuffer sb = new StringBuffer(input.length());
    
    Matcher m = findPattern.matcher(input);
    while(m.find()) {
      // A missing property becomes empty text, and each value is expanded again: with t set to
      // "${u}" and u set to "users", "${t}" becomes "users".
      String value = updateWithSystemProperties(System.getProperty(m.group(1), ""));
      m.appendReplacement(sb, Matcher.quoteReplacement(value));
    }
    m.appendTail(sb);
    
    return sb.toString(); 
  }

  @Override
  protected String convertRawQuery(String rawQuery) {
    return updateWithSystemProperties(rawQuery);
  }  
}
