package com.ralbemex.share;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 0x7f0201f4;
	}
	public static final class layout {
		public static final int main = 0x7f0300b6;
	}
	public static final class string {
		public static final int app_name = 0x7f0700d7;
	} 	
}
