/*
 * Holds a static tagClear method whose body does nothing.
 */
package jp.co.dorrolix.fmg;

public class Dsp {

    static void tagClear() {
    }
}
