package com.ixtefen.obtevan;

public final class R
{private R() {}
    public static final class xml
    {private xml() {}
        public static int obtevan_file_provider_paths = 0x7f120006;
    }

}
