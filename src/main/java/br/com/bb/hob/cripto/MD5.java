/*
 * Computes an 8-char digest of a string with one four-round, 64-step compression over 16 words of
 * 32 bits packed from the string's chars. hash seeds the state fields A to D, appends fixed
 * padding chars, calls transform once and turns the final state into chars. transform both reads
 * and updates A to D, so it relies on hash having set them first. All 32-bit arithmetic runs in
 * longs and is cut back to 32 bits with modulo32.
 */
package br.com.bb.hob.cripto;

class MD5 {

	public MD5() {}

	/**
	 * The state words hold unsigned 32-bit values (0 to 0xFFFFFFFF) in longs, and each call to
	 * hash overwrites them.
	 */
	long A;
	long B;

	long C;
	long D;

	long F(long x,long y,long z)
	{return ((x & y) | ((~x) & z));}
	long G(long x,long y,long z)
	{return ((x & z) | (y & (~z)) );}
	long H(long x, long y, long z)
	{return (x^y^z);}

	/**
	 * x | ~z sets every bit above bit 31, so unlike F, G and H this result must be masked back to
	 * 32 bits.
	 */
	long I(long x, long y, long z)
	{return modulo32( y ^ (x | (~z)) );}

	long FF(long a, long b, long c, long d, long x, long s, long ac)
	{
		// Four values below 2^32 sum to less than 2^34, so the long cannot overflow; the sum is
		// masked before rotating because rotesq expects a 32-bit input.
		long n=modulo32(a + F(b,c,d) + x + ac);
		a=rotesq(n,s);
		a=modulo32(a+b);
		return a;
	}

	long GG(long a, long b, long c, long d, long x, long s, long ac)
	{
		long n=modulo32(a + G(b,c,d) + x + ac);
		a=rotesq(n,s);
		a=modulo32(a+b);
		return a;
	}

	long HH(long a, long b, long c, long d, long x, long s, long ac)
	{
		long n=modulo32(a + H(b,c,d) + x + ac);
		a=rotesq(n,s);
		a=modulo32(a+b);
		return a;
	}

	long II(long a, long b, long c, long d, long x, long s, long ac)
	{
		long n=modulo32(a + I(b,c,d) + x + ac);
		a=rotesq(n,s);
		a=modulo32(a+b);
		return a;
	}

	void transform(StringBuffer buf) {
		// Works on copies so the step results can be added to the starting state at the end; buf
		// must hold at least 32 chars or charAt throws.
		long a=A, b=B, c=C, d=D;
		long[] x = new long[16];

		for (byte i = 0; i <16; i++) {
			// Each word packs two 16-bit chars, with the odd-indexed one in the high half: chars
			// 'a' and 'b' at positions 0 and 1 give x[0] = 0x00620061.
			x[i] |= buf.charAt(1+(i*2));
			x[i]<<= 16;
			x[i] |= buf.charAt(i*2);
		}

		/* Round 1 */
		a = FF ( a, b, c, d, x[ 0], 7L, 3614090360l); /*  1 */
		d = FF ( d, a, b, c, x[ 1], 12L, 3905402710l); /*  2 */
		c = FF ( c, d, a, b, x[ 2], 17L,  606105819l); /*  3 */
		b = FF ( b, c, d, a, x[ 3], 22L, 3250441966l); /*  4 */
		a = FF ( a, b, c, d, x[ 4],  7L, 4118548399l); /*  5 */
		d = FF ( d, a, b, c, x[ 5], 12L, 1200080426l); /*  6 */
		c = FF ( c, d, a, b, x[ 6], 17L, 2821735955l); /*  7 */
		b = FF ( b, c, d, a, x[ 7], 22L, 4249261313l); /*  8 */
		a = FF ( a, b, c, d, x[ 8],  7L, 1770035416l); /*  9 */
		d = FF ( d, a, b, c, x[ 9], 12L, 2336552879l); /* 10 */
		c = FF ( c, d, a, b, x[10], 17L, 4294925233l); /* 11 */
		b = FF ( b, c, d, a, x[11], 22L, 2304563134l); /* 12 */
		a = FF ( a, b, c, d, x[12],  7L, 1804603682l); /* 13 */
		d = FF ( d, a, b, c, x[13], 12L, 4254626195l); /* 14 */
		c = FF ( c, d, a, b, x[14], 17L, 2792965006l); /* 15 */
		b = FF ( b, c, d, a, x[15], 22L, 1236535329l); /* 16 */

		/* Round 2 */
		a = GG ( a, b, c, d, x[ 1],  5L, 4129170786l); /* 17 */
		d = GG ( d, a, b, c, x[ 6],  9L, 3225465664l); /* 18 */
		c = GG ( c, d, a, b, x[11], 14L,  643717713l); /* 19 */
		b = GG ( b, c, d, a, x[ 0], 20L, 3921069994l); /* 20 */
		a = GG ( a, b, c, d, x[ 5],  5L, 3593408605l); /* 21 */
		d = GG ( d, a, b, c, x[10],  9L,   38016083l); /* 22 */
		c = GG ( c, d, a, b, x[15], 14L, 3634488961l); /* 23 */
		b = GG ( b, c, d, a, x[ 4], 20L, 3889429448l); /* 24 */
		a = GG ( a, b, c, d, x[ 9],  5L,  568446438l); /* 25 */
		d = GG ( d, a, b, c, x[14],  9L, 3275163606l); /* 26 */
		c = GG ( c, d, a, b, x[ 3], 14L, 4107603335l); /* 27 */
		b = GG ( b, c, d, a, x[ 8], 20L, 1163531501l); /* 28 */
		a = GG ( a, b, c, d, x[13],  5L, 2850285829l); /* 29 */
		d = GG ( d, a, b, c, x[ 2],  9L, 4243563512l); /* 30 */
		c = GG ( c, d, a, b, x[ 7], 14L, 1735328473l); /* 31 */
		b = GG ( b, c, d, a, x[12], 20L, 2368359562l); /* 32 */

		/* Round 3 */
		a = HH ( a, b, c, d, x[ 5],  4L, 4294588738l); /* 33 */
		d = HH ( d, a, b, c, x[ 8], 11L, 2272392833l); /* 34 */
		c = HH ( c, d, a, b, x[11], 16L, 1839030562l); /* 35 */
		b = HH ( b, c, d, a, x[14], 23L, 4259657740l); /* 36 */
		a = HH ( a, b, c, d, x[ 1],  4L, 2763975236l); /* 37 */
		d = HH ( d, a, b, c, x[ 4], 11L, 1272893353l); /* 38 */
		c = HH ( c, d, a, b, x[ 7], 16L, 4139469664l); /* 39 */
		b = HH ( b, c, d, a, x[10], 23L, 3200236656l); /* 40 */
		a = HH ( a, b, c, d, x[13],  4L,  681279174l); /* 41 */
		d = HH ( d, a, b, c, x[ 0], 11L, 3936430074l); /* 42 */
		c = HH ( c, d, a, b, x[ 3], 16L, 3572445317l); /* 43 */
		b = HH ( b, c, d, a, x[ 6], 23L,   76029189l); /* 44 */
		a = HH ( a, b, c, d, x[ 9],  4L, 3654602809l); /* 45 */
		d = HH ( d, a, b, c, x[12], 11L, 3873151461l); /* 46 */
		c = HH ( c, d, a, b, x[15], 16L,  530742520l); /* 47 */
		b = HH ( b, c, d, a, x[ 2], 23L, 3299628645l); /* 48 */

		/* Round 4 */
		a = II ( a, b, c, d, x[ 0],  6L, 4096336452l); /* 49 */
		d = II ( d, a, b, c, x[ 7], 10L, 1126891415l); /* 50 */
		c = II ( c, d, a, b, x[14], 15L, 2878612391l); /* 51 */
		b = II ( b, c, d, a, x[ 5], 21L, 4237533241l); /* 52 */
		a = II ( a, b, c, d, x[12],  6L, 1700485571l); /* 53 */
		d = II ( d, a, b, c, x[ 3], 10L, 2399980690l); /* 54 */
		c = II ( c, d, a, b, x[10], 15L, 4293915773l); /* 55 */
		b = II ( b, c, d, a, x[ 1], 21L, 2240044497l); /* 56 */
		a = II ( a, b, c, d, x[ 8],  6L, 1873313359l); /* 57 */
		d = II ( d, a, b, c, x[15], 10L, 4264355552l); /* 58 */
		c = II ( c, d, a, b, x[ 6], 15L, 2734768916l); /* 59 */
		b = II ( b, c, d, a, x[13], 21L, 1309151649l); /* 60 */
		a = II ( a, b, c, d, x[ 4],  6L, 4149444226l); /* 61 */
		d = II ( d, a, b, c, x[11], 10L, 3174756917l); /* 62 */
		c = II ( c, d, a, b, x[ 2], 15L,  718787259l); /* 63 */
		b = II ( b, c, d, a, x[ 9], 21L, 3951481745l); /* 64 */

		// Adding the step results to the incoming state, masked to 32 bits, is what leaves the new
		// state in A to D.
		A = modulo32(a + A);
		B = modulo32(b + B);
		C = modulo32(c + C);
		D = modulo32(d + D);
	}

	/**
	 * Utilizado para simular operações de 32 bits.
	 */
	long modulo32(long x) {
		// Shifting left 32 and then unsigned right 32 keeps only the low 32 bits as a non-negative
		// value: 0x100000005 gives 5, and -1 gives 0xFFFFFFFF.
		return  (x<<32)>>>32;
	}

	/**
	 * Rotaciona para esquerda.
	 *
	 * @param a o valor a ser rotacionado
	 * @param s a quantidade de bits que iremos girar
	 */
	long rotesq(long a, long s) {
		// Expects a within 32 bits and s from 1 to 31, so the two masked halves never overlap:
		// rotesq(0x80000001, 1) = 2 | 1 = 3.
		return modulo32(a<<(int)s) | modulo32(a>>>(int)(32-s));
	}

	public String hash(String input) {
		StringBuffer resultado = new StringBuffer();
		StringBuffer buf = new StringBuffer(input);

		// cada hash parte dos valores iniciais, e nao dos deixados pelo transform anterior
		A = 0x1234567l;
		B = 0x89ABCDEFl;
		C = 0xFEDCBA98l;
		D = 0x76543210l;

		// inserindo o padding
		buf.append((char)0x80);

		// The padding adds 24 chars, so only input of at least 8 chars fills the 32 chars
		// transform reads, and chars past index 31 are ignored; with exactly 8 chars, 0x80 sits in
		// the low half of x[4] and x[14] becomes 0x80000000.
		for (int i = 0; i <19; i++)
			buf.append((char)0x0);

		buf.append((char)0);
		buf.append((char)0x8000);
		buf.append((char)0x0);
		buf.append((char)0x0);

		transform(buf);

		// Each state word becomes two chars, high 16 bits first, since the cast keeps only the low
		// 16 bits; the result is always 8 chars.
		resultado.append((char)(A>>16));
		resultado.append((char)A);

		resultado.append((char)(B>>16));
		resultado.append((char)B);

		resultado.append((char)(C>>16));
		resultado.append((char)C);

		resultado.append((char)(D>>16));
		resultado.append((char)D);

		return  new String(resultado);
	}

}
