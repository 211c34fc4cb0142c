/* Stand-in for ZBar's native libiconv.so, which CameraActivity loads: an empty library, as the decoding runs in Java here (stubs/net/sourceforge/zbar). */
