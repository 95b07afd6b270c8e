package com.selrolin.fontify;

public final class R {
    public static final class attr {
        /**  <p>This symbol is the offset where the {@link com.selrolin.fontify.R.attr#font}
         attribute's value can be found in the {@link #Fontify} array.
         */
        public static final int font = 0x7f01005e;
    }
    public static final class styleable {
        /** Attributes that can be used with a Fontify.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
                <tr><td><code>{@link #Fontify_font de.syvino:font}</code></td><td></td></tr>
           </table>
           @see #Fontify_font
         */
        public static final int[] Fontify = {
            0x7f01005e
        };
        /**
          * <p>This symbol is the offset where the {@link com.selrolin.fontify.R.attr#font}
          * attribute's value can be found in the {@link #Fontify} array.
          * @attr name de.syvino:font
          */
        public static final int Fontify_font = 0;
    }
}
