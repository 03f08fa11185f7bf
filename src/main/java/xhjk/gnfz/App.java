/*
 * Prints "hello:", a tab, then "a" lowercased through Commons Lang.
 */
package xhjk.gnfz;

import org.apache.commons.lang.StringUtils;

public class App {
    public static void main(String[] args) {
        String str = StringUtils.lowerCase("a");
        System.out.println("hello:\t" + str);
    }
}
