/*
 * Checks HOBCripto against a server side written inside the test. Helpers turn strings of 16-bit
 * chars into big-endian byte pairs and back, and run inverse IDEA in CBC in either direction. Each
 * test uses them to build data for HOBCripto, or to decode what HOBCripto produced, and then
 * compares the bytes. The password key, its VI and the session key are derived once in the static
 * initializer and only read afterwards. Each test builds its own HOBCripto, and the file tests
 * write into a fresh temporary directory and record the progress calls in Progresso.
 */
package br.com.bb.hob.cripto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import br.com.bb.util.ProgressoListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Testa cada tarefa de HOBCripto como o terminal a chama. O lado do servidor, que nao faz parte do
 * projeto, usa o IDEA inverso (IDEAEngine do BouncyCastle iniciado com false) em CBC.
 **/
public class HOBCriptoTest
    {
    static final String SENHA = "segredo1";
    /**
     * Sixteen bytes, one for each byte of the 16-byte password key, so the XOR below touches the
     * whole key.
     */
    static final byte NR_ALEATORIO[] = { 1, -2, 3, -4, 5, -6, 7, -8, 9, -10, 11, -12, 13, -14, 15, -16 };
    // "BBCRIPTO" em EBCDIC
    static final byte BBCRIPTO_EBCDIC[] = { (byte) 0xC2, (byte) 0xC2, (byte) 0xC3, (byte) 0xD9, (byte) 0xC9, (byte) 0xD7, (byte) 0xE3, (byte) 0xD6 };

    // chave da senha, VI da sessao (os 4 primeiros caracteres da chave) e chave da sessao (chave xor numero aleatorio)
    static final String CHAVE = new HOBCripto().getHash( SENHA );
    /**
     * Four chars become 8 bytes through bytes, which is one IDEA block.
     */
    static final String VI = CHAVE.substring( 0, 4 );
    static final String SESSAO;
    static
        {
        byte b[] = bytes( CHAVE );
        // XORs the key byte by byte with the session number; for example NR_ALEATORIO[0] = 1 flips
        // only the lowest bit of the first key byte.
        for ( int j = 0; j < 16; j++ )
            b[j] ^= NR_ALEATORIO[j];
        // Packed back into 8 chars so the session key can be passed to servidor like any other key
        // string.
        SESSAO = chars( b );
        }

    /**
     * JUnit injects a new directory for each test method, so the file tests never see each other's
     * files.
     */
    @TempDir
    File dir;

    /** caracteres de 16 bits em bytes, o mais significativo primeiro. */
    static byte[] bytes( String s )
        {
        // Two bytes per char, high byte first; 'A' (0x0041) gives 0x00, 0x41. An 8-char key
        // therefore yields the 16 bytes IDEA needs.
        byte b[] = new byte[s.length() * 2];
        for ( int j = 0; j < s.length(); j++ )
            {
            b[j * 2] = (byte) ( s.charAt( j ) >> 8 );
            b[j * 2 + 1] = (byte) s.charAt( j );
            }
        return b;
        }

    /**
     * Inverse of bytes; the array length must be even, otherwise b[j + 1] runs past the end.
     */
    static String chars( byte b[] )
        {
        StringBuilder s = new StringBuilder();
        for ( int j = 0; j < b.length; j += 2 )
            s.append( (char) ( ( ( b[j] & 0xFF ) << 8 ) | ( b[j + 1] & 0xFF ) ) );
        return s.toString();
        }

    /**
     * O servidor: IDEA inverso (D) em CBC a partir do VI.
     * le: decifra o que o cliente envia, P = D(C) xor C anterior;
     * senao faz o que o cliente le, C = D(P xor C anterior).
     **/
    static byte[] servidor( String chave, String vi, byte dados[], boolean le )
        {
        IDEAEngine idea = new IDEAEngine();
        // false selects the inverse IDEA schedule, and it is used for both directions, as on the
        // server.
        idea.init( false, new KeyParameter( bytes( chave ) ) );
        byte anterior[] = bytes( vi );
        byte saida[] = new byte[dados.length];
        // dados.length must be a multiple of 8, because each processBlock writes 8 bytes into
        // saida, which is exactly dados.length long.
        for ( int i = 0; i < dados.length; i += 8 )
            {
            byte bloco[] = Arrays.copyOfRange( dados, i, i + 8 );
            // le decides where the chaining XOR goes: before the cipher when producing data, after
            // it when reading.
            for ( int j = 0; j < 8 && !le; j++ )
                bloco[j] ^= anterior[j];
            idea.processBlock( bloco, 0, saida, i );
            for ( int j = 0; j < 8 && le; j++ )
                saida[i + j] ^= anterior[j];
            // The chain value is always the ciphertext block: the input when reading, the output
            // when producing.
            anterior = Arrays.copyOfRange( le ? dados : saida, i, i + 8 );
            }
        return saida;
        }

    static byte[] junta( byte a[], byte b[] )
        {
        byte r[] = Arrays.copyOf( a, a.length + b.length );
        System.arraycopy( b, 0, r, a.length, b.length );
        return r;
        }

    /**
     * Records every call; -1 means the method was never called, since the tests expect 0 and 21.
     */
    static class Progresso implements ProgressoListener
        {
        int inicial = -1, fim = -1;
        List<Integer> atuais = new ArrayList<Integer>();

        public void setValorInicial( int valor )
            {
            inicial = valor;
            }

        public void setValorFinal( int valor )
            {
            fim = valor;
            }

        public void setValorAtual( int valor )
            {
            atuais.add( valor );
            }
        }

    @Test
    void chaveDaSenha()
        {
        HOBCripto cripto = new HOBCripto();
        String chave = cripto.getHash( SENHA );
        assertEquals( 8, chave.length() );
        // chave que o MD5 do projeto da para SENHA
        assertArrayEquals( new byte[] { -117, 22, -89, 13, -26, -32, -93, 24, 29, 114, 70, 87, 65, 121, 6, 115 }, bytes( chave ) );
        // The same password gives the same key on the same instance and on a new one, so the key
        // depends only on the password.
        assertEquals( chave, cripto.getHash( SENHA ) );
        assertEquals( chave, new HOBCripto().getHash( SENHA ) );
        assertNotEquals( chave, cripto.getHash( "segredo2" ) );
        }

    @Test
    void numeroAleatorioDaSessao()
        {
        HOBCripto cripto = new HOBCripto();
        String chave = cripto.getHash( SENHA );
        // o servidor cifra cada bloco de 8 bytes separadamente com a chave da senha
        byte cif[] = junta( servidor( chave, "\0\0\0\0", Arrays.copyOfRange( NR_ALEATORIO, 0, 8 ), false ),
            servidor( chave, "\0\0\0\0", Arrays.copyOfRange( NR_ALEATORIO, 8, 16 ), false ) );
        // With an all-zero VI and one block per call, CBC is just inverse IDEA on each 8-byte
        // half, so decifraNumero must undo the two halves independently.
        assertArrayEquals( NR_ALEATORIO, cripto.decifraNumero( chave, chars( cif ) ) );
        }

    @Test
    void mensagemParaOServidor() throws Exception
        {
        HOBCripto cripto = new HOBCripto( SENHA, NR_ALEATORIO );
        byte texto[] = "Treze bytes!!".getBytes( "US-ASCII" );
        byte cif[] = cripto.cripta( texto );
        // 13 bytes are rounded up to two blocks (16 bytes), plus a 4-byte header whose first two
        // bytes hold the padding, 16 - 13 = 3.
        assertEquals( 4 + 16, cif.length );
        assertArrayEquals( new byte[] { 0, 3, 0, 0 }, Arrays.copyOf( cif, 4 ) );
        // The server starts from VI again, so each cripta call must restart its chain at VI.
        byte lido[] = servidor( SESSAO, VI, Arrays.copyOfRange( cif, 4, cif.length ), true );
        // Only the first 13 bytes are compared; the padding contents are not checked.
        assertArrayEquals( texto, Arrays.copyOf( lido, texto.length ) );

        texto = "Dezesseis bytes!".getBytes( "US-ASCII" );
        cif = cripto.cripta( texto );
        // 16 bytes fill two blocks exactly, so the padding is 0.
        assertArrayEquals( new byte[] { 0, 0, 0, 0 }, Arrays.copyOf( cif, 4 ) );
        assertArrayEquals( texto, servidor( SESSAO, VI, Arrays.copyOfRange( cif, 4, cif.length ), true ) );
        }

    @Test
    void mensagemDoServidor() throws Exception
        {
        HOBCripto cripto = new HOBCripto( SENHA, NR_ALEATORIO );
        // cada segmento: [preenchimento 2 bytes][numero de blocos 2 bytes][blocos]
        byte seg1[] = junta( new byte[] { 0, 2, 0, 2 }, servidor( SESSAO, VI, Arrays.copyOf( "Primeira parte".getBytes( "US-ASCII" ), 16 ), false ) );
        // The first segment is 14 bytes zero-padded to 16 (padding 2, 2 blocks); this one is 8
        // bytes (padding 0, 1 block). Each segment's chain starts at VI.
        byte seg2[] = junta( new byte[] { 0, 0, 0, 1 }, servidor( SESSAO, VI, "e o fim.".getBytes( "US-ASCII" ), false ) );
        // decripta drops each segment's padding and joins the segments: 14 + 8 = 22 characters.
        assertEquals( "Primeira partee o fim.", new String( cripto.decripta( junta( seg1, seg2 ) ), "US-ASCII" ) );
        }

    @Test
    void arquivoParaOServidor() throws Exception
        {
        HOBCripto cripto = new HOBCripto( SENHA, NR_ALEATORIO );
        byte conteudo[] = "arquivo de 21 bytes.\n".getBytes( "US-ASCII" );
        File normal = new File( dir, "normal.txt" ), cifrado = new File( dir, "normal.cri" );
        Files.write( normal.toPath(), conteudo );
        Progresso progresso = new Progresso();

        byte controle[] = cripto.criptArq( new FileInputStream( normal ), new FileOutputStream( cifrado ), progresso );

        // Layout of the control data: bytes 0–15 are the session key, 16–23 the VI, then the
        // padding and the block count.
        assertArrayEquals( bytes( SESSAO ), Arrays.copyOfRange( controle, 0, 16 ) );
        assertArrayEquals( bytes( VI ), Arrays.copyOfRange( controle, 16, 24 ) );
        // 3 bytes de preenchimento, 1 bloco inicial + 3 blocos do arquivo
        assertArrayEquals( new byte[] { 0, 3, 0, 0, 0, 4 }, Arrays.copyOfRange( controle, 24, 30 ) );
        byte lido[] = servidor( chars( Arrays.copyOf( controle, 16 ) ), chars( Arrays.copyOfRange( controle, 16, 24 ) ), Files.readAllBytes( cifrado.toPath() ), true );
        // An 8-byte header block plus the 21 bytes rounded up to 24 gives 32.
        assertEquals( 32, lido.length );
        assertArrayEquals( "BBCRIPTO".getBytes(), Arrays.copyOf( lido, 8 ) );
        assertArrayEquals( conteudo, Arrays.copyOfRange( lido, 8, 8 + conteudo.length ) );
        assertEquals( 0, progresso.inicial );
        assertEquals( 21, progresso.fim );
        // Progress is reported at 0 and after each 8-byte block, and the last value is capped at
        // the file size, 21.
        assertEquals( Arrays.asList( 0, 8, 16, 21 ), progresso.atuais );
        }

    @Test
    void arquivoDoServidor() throws Exception
        {
        HOBCripto cripto = new HOBCripto( SENHA, NR_ALEATORIO );
        String chaveArq = "chaveArq", VIArq = "VI!!";
        byte conteudo[] = "conteudo de 18 b.\n".getBytes( "US-ASCII" );
        File cifrado = new File( dir, "servidor.cri" ), decifrado = new File( dir, "servidor.txt" );
        // The server's file is the EBCDIC header block followed by the content zero-padded from 18
        // to 24 bytes, 32 bytes in all.
        Files.write( cifrado.toPath(), servidor( chaveArq, VIArq, junta( BBCRIPTO_EBCDIC, Arrays.copyOf( conteudo, 24 ) ), false ) );

        // 6 is the padding (24 - 18) and 4 the block count including the header. The call returns
        // 0 on success and writes the content without padding.
        assertEquals( 0, cripto.decriptArq( chaveArq, VIArq, (byte) 6, 4, new FileInputStream( cifrado ), new FileOutputStream( decifrado ), new Progresso() ) );
        assertArrayEquals( conteudo, Files.readAllBytes( decifrado.toPath() ) );

        // com a chave errada o primeiro bloco nao e' o texto fixo
        assertEquals( -1, cripto.decriptArq( "outra ch", VIArq, (byte) 6, 4, new FileInputStream( cifrado ), new FileOutputStream( decifrado ), new Progresso() ) );
        // e a sessao continua com a sua chave
        byte texto[] = "depois do erro".getBytes( "US-ASCII" );
        // Encrypted after the failed decriptArq, to show that the file key did not replace the
        // session key or VI.
        byte cif[] = cripto.cripta( texto );
        byte lido[] = servidor( SESSAO, VI, Arrays.copyOfRange( cif, 4, cif.length ), true );
        assertArrayEquals( texto, Arrays.copyOf( lido, texto.length ) );
        }
    }
