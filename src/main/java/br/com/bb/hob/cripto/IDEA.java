package br.com.bb.hob.cripto;

/**
 * Classe que implementa o codigo de cifragem IDEA.
 * 
 * design:
 * a classe devera' ser instanciada com a chave aberta no formato string
 * devendo a mesma conter 8bytes
 * a classe possui o metodo cip que faz a cifracao de um bloco com a cifra IDEA
 * para isto 4bytes deveram ser passados no formato string e serao armazenados em
 * IN[1],IN[2],IN[3],IN[4] (char[5]), sera' retornado a cifracao no mesmo formato em OUT[1],OUT[2],
 * OUT[3],OUT[4] (char[5]) sendo 1 o byte mais significativo.
 * 
 * Para mudar a chave por uma nova chave, a mesma deve ser passada para a classe atraves do metodo
 * chave(String), chave pode ter 8bytes
 **/
class IDEA
	{
	char Uskey[] = new char[8]; //guarda a chave de cifragem
	public char[][] Z = new char[7][10]; //guarda as subchaves...
	public char IN[] = new char[5]; //IN[1] é o byte mais significativo
	public char OUT[] = new char[5]; //OUT[1] é o byte mais significativo

	/**
                      *Como constutor da classe, ira receber a chave e automaticamente ira gerar as subchaves a serem
                      *usadas para a cifracao. A string passada como parametro devera' ter 8 bytes
	*/
	public IDEA( String Key )
		{
		Uskey[0] = Key.charAt( 0 );
		Uskey[1] = Key.charAt( 1 );
		Uskey[2] = Key.charAt( 2 );
		Uskey[3] = Key.charAt( 3 );
		Uskey[4] = Key.charAt( 4 );
		Uskey[5] = Key.charAt( 5 );
		Uskey[6] = Key.charAt( 6 );
		Uskey[7] = Key.charAt( 7 );
		key();
		}

	public IDEA()
		{
		}

	/**
	 * Troca a chave de cifragem e gera novamente as subchaves.
	 */
	public void chave( String Key )
		{
		Uskey[0] = Key.charAt( 0 );
		Uskey[1] = Key.charAt( 1 );
		Uskey[2] = Key.charAt( 2 );
		Uskey[3] = Key.charAt( 3 );
		Uskey[4] = Key.charAt( 4 );
		Uskey[5] = Key.charAt( 5 );
		Uskey[6] = Key.charAt( 6 );
		Uskey[7] = Key.charAt( 7 );
		key();
		}

	/**
	 * Seta os 4 bytes a serem cifrados
	 */
	public void in( String Clear )
		{
		IN[1] = Clear.charAt( 0 );
		IN[2] = Clear.charAt( 1 );
		IN[3] = Clear.charAt( 2 );
		IN[4] = Clear.charAt( 3 );
		}

	/**
	 * Retorna os 4 bytes cifrados 
	 */
	public String out()
		{
		StringBuffer OUTstr = new StringBuffer();

		OUTstr.append( OUT[1] );
		OUTstr.append( OUT[2] );
		OUTstr.append( OUT[3] );
		OUTstr.append( OUT[4] );

		return new String( OUTstr );
		}

	/**
	 * cifra o bloco de IN com as subchaves Z e guarda o resultado em OUT.
	 */
	public void cip( char Z[][] )
		{
		int x1, x2, x3, x4, y1, y2, y3, y4, t4, t5, t6, t7;
		byte r;
		x1 = IN[1];
		x2 = IN[2];
		x3 = IN[3];
		x4 = IN[4];
		r = 1;
		do
			{
			y1 = mul( x1, Z[1][r] );
			y2 = ( x2 + Z[2][r] ) & 0xffff;
			y3 = ( x3 + Z[3][r] ) & 0xffff;
			y4 = mul( x4, Z[4][r] );

			t4 = mul( Z[5][r], y1 ^ y3 );
			t5 = mul( Z[6][r], ( t4 + ( y2 ^ y4 ) ) & 0xffff );
			t6 = t4 + t5 & 0xffff;
			t7 = y2 ^ t6;
			x2 = y3 ^ t5;
			x3 = t7;
			x4 = y4 ^ t6;
			x1 = y1 ^ t5;
			r++ ;
			}
		while ( r <= 8 );

		OUT[1] = mul( x1, Z[1][9] );
		OUT[2] = (char) ( ( x3 + Z[2][9] ) & 0xffff );
		OUT[3] = (char) ( ( x2 + Z[3][9] ) & 0xffff );
		OUT[4] = mul( x4, Z[4][9] );
		}

	/**
    * Define a multiplicação no intervalo 0-16bits no grupo (2^16 + 1)
    * se A=0 então ao inves de 2^16*2^16(mod 2^16+1) é igual a 1-2^16(mod 2^16+1)
    * Da mesma forma se B=0   
    */
	char mul( int A, int B )
		{
		int p, q;

		if ( A == 0 )
			p = 0x10001 - B;
		else if ( B == 0 )
			p = 0x10001 - A;
		else
			{
			q = A * B;
			p = ( q & 0xffff ) - ( q >>> 16 );
			if ( p <= 0 )
				p += 0x10001;

			}
		return (char) ( p & 0xffff );
		}

	/**
	 * Define a inversa multiplicativa no grupo de  (2^16 + 1).
	 * O algoritimo euclidiano fornece a solucao ri = ai-2 - ai-1qi onde qi = (ai-2-ri)/ai-1
	 * 
	 * quando x=0, a inversa eh definida como igual a 0.
	 */
	char inv( int x )
		{
		int t0, t1, q, y;
		char resultado;
		if ( x == 0 )
			resultado = 0;
		else
			{
			int m = 0x10001;
			int a = x;

			t1 = 1;
			t0 = 0;
			do
				{
				y = m % a;
				q = ( m - y ) / a;
				if ( y == 0 )
					{
					if ( t1 < 0 )
						t1 = t1 + 0x10001;
					break;
					}
				m = a;
				a = y;
				int anterior = t1;
				t1 = t0 - q * t1;
				t0 = anterior;

				}
			while ( y != 0 );
			resultado = (char) t1;

			}
		return resultado;
		}

	/** 
	 * rotaciona a chave 25 posicoes a esquerda.
	 */
	void rotUskey()
		{
		int h1, h2, i;

		h1 = Uskey[0];
		h2 = Uskey[1];
		for ( i = 1; i < 7; i++ )
			{
			Uskey[i - 1] = (char) ( ( Uskey[i] << 9 ) | ( Uskey[i + 1] >> 7 ) );
			}
		Uskey[6] = (char) ( ( Uskey[7] << 9 ) | ( h1 >> 7 ) );
		Uskey[7] = (char) ( ( h1 << 9 ) | ( h2 >> 7 ) );

		}

	/**
	 *gera as subchaves Z a partir da chave de 128 bits.
	 *cada letra representativa de 16bits. 
	 */
	void key()
		{
		int temp[] = new int[56], i, j, k, n;

		n = 0;
		for ( k = 0; k < 7; k++ )
			{
			for ( i = 0; i <= 7; i++ )
				temp[i + 8 * k] = Uskey[i];
			rotUskey();
			}
		for ( j = 1; j <= 9; j++ )
			{
			for ( i = 1; i <= 6; i++ )
				{
				Z[i][j] = (char) temp[n];
				n++ ;
				}

			}
		}
	}
