/* Stand-in for the native engine's libraries (zmf, mtc): empty, so System.loadLibrary finds them. */
