package br.com.bb.hob.cripto;

import br.com.bb.util.ProgressoListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/*Esta classe de criptografia foi desenvolvida para criptografar as mensagens trocadas com o HOB
A chave de trabalho é obtida do MD5 da senha e de um numero aleatorio da sessão.
é utilizado CBC - IDEA para cifrar e decifrar cada bloco

Por utilizar com somente um HOBCripto este não poderá ser usado por duas threads ao mesmo tempo.
*/

public class HOBCripto
    {
    MD5 mdObj;
    IDEA idObj;
    char VI[] = new char[5];
    // numero aleatorio gerado
    byte nrAleatorio[] = new byte[16];
    String chaveCif;

    /**
     * Construtor para a criptografia.
     * senha é a senha, da qual getHash obtem a chave fazendo uma troca canonica nos bytes e o MD5.
     * nrAleatorio é o numero aleatorio de 16 bytes da sessão.
     **/
    public HOBCripto( String senha, byte nrAleatorio[] )
        {
        mdObj = new MD5();
        idObj = new IDEA();
        String chave = getHash( senha );
        inicializa( chave, nrAleatorio );
        }

    public HOBCripto()
        {
        mdObj = new MD5();
        idObj = new IDEA();
        }

    public String getHash( String senha )
        {
        char trocado[] = new char[8];
        for ( byte j = 0; j < 8; j += 2 )
            {
            trocado[j + 1] = senha.charAt( j );
            trocado[j] = senha.charAt( j + 1 );
            }
        String senhaTrocada = String.copyValueOf( trocado );
        return new String( mdObj.hash( senhaTrocada ) );
        }

    public byte[] decifraNumero( String chave, String cif )
        {
        byte msgDecifrada[] = new byte[16];
        idObj.chave( chave );
        idObj.IN[1] = cif.charAt( 0 );
        idObj.IN[2] = cif.charAt( 1 );
        idObj.IN[3] = cif.charAt( 2 );
        idObj.IN[4] = cif.charAt( 3 );
        idObj.cip( idObj.Z );

        for ( byte j = 0; j <= 3; j++ )
            {
            msgDecifrada[j * 2] = (byte) ( idObj.OUT[j + 1] >> 8 );
            msgDecifrada[j * 2 + 1] = (byte) ( ( idObj.OUT[j + 1] ) & 0x0FF );
            }
        idObj.IN[1] = cif.charAt( 4 );
        idObj.IN[2] = cif.charAt( 5 );
        idObj.IN[3] = cif.charAt( 6 );
        idObj.IN[4] = cif.charAt( 7 );
        idObj.cip( idObj.Z );

        for ( byte j = 4; j <= 7; j++ )
            {
            msgDecifrada[j * 2] = (byte) ( idObj.OUT[j - 3] >> 8 );
            msgDecifrada[j * 2 + 1] = (byte) ( idObj.OUT[j - 3] & 0x0FF );
            }
        return msgDecifrada;
        }

    /**
       * Configura a sessão de criptografia
       **/
    public void inicializa( String chave, byte nrAleatorio[] )
        {
        StringBuffer temp = new StringBuffer();
        //cifra o nr aleatorio do servidor na chave
        //IV e chave
        char cifNrAleatorio[] = new char[8];
        //salva numero aleatorio 
        for ( byte j = 0; j < 16; j++ )
            this.nrAleatorio[j] = nrAleatorio[j];
        //encapsula o numero aleatorio em char's 
        for ( byte j = 0; j < 8; j++ )
            cifNrAleatorio[j] = (char) ( ( nrAleatorio[j * 2] << 8 ) | ( nrAleatorio[j * 2 + 1] & 0xFF ) );
        //obtem o VI dos 4 primeiros caracteres da chave
        for ( byte j = 0; j < 4; j++ )
            VI[j + 1] = chave.charAt( j );
        // aplica a chave obtida da troca canonica do MD5 da senha no Numero Aleatorio
        for ( byte j = 0; j < 8; j++ )
            temp.append( (char) ( chave.charAt( j ) ^ cifNrAleatorio[j] ) );
        //obtem a chave de trabalho para criptografia terminal - servidor.
        chaveCif = new String( temp );
        //configura a chave.
        idObj.chave( chaveCif );
        }

    /**
       * 00-01 qtd de bytes de preenchimento do ultimo bloco de 64bits
       * 02-03 zerados
       * 04-   mensagem criptografada
       *
       **/
    public byte[] cripta( byte msgOriginal[] )
        {
        byte temp[] = new byte[8];
        char VIAux[] = new char[5];
        int tamanho = msgOriginal.length;
        //define o tamanho para calculo do tamanho fisico
        byte fill = (byte) ( tamanho % 8 );

        //alinha o tamanho da ultima mensagem
        if ( fill != 0 )
            fill = (byte) ( 8 - fill );
        //define o tamanho fisico do dado
        byte criptografado[] = new byte[tamanho + fill + 4];
        //copia fill no buffer fisico.
        criptografado[0] = (byte) ( fill >> 8 );
        criptografado[1] = fill;
        criptografado[2] = 0;
        criptografado[3] = 0;
        int j, k;
        //define variaveis auxiliares e byte(s) a alocar.
        int fim = tamanho - 1;
        int posicao = 4;
        int inicio = 0;
        int alocar;
        //inicializa o vetor de inicialização de trabalho
        for ( j = 1; j <= 4; j++ )
            VIAux[j] = VI[j];
        //percorre todos os bytes do buffer mensagem
        while ( inicio <= fim )
            {
            alocar = fim - inicio + 1;
            //define o numero de bytes a alocar.
            if ( alocar > 8 )
                alocar = 8;
            //copia dados
            for ( j = 0; j < alocar; j++ )
                temp[j] = msgOriginal[j + inicio];
            //cifra 
            //converte em char's.
            for ( j = 0; j < 4; j++ )
                {
                char ch1 = (char) ( temp[j * 2] );
                ch1 = (char) ( ch1 << 8 );
                char ch2 = ( (char) temp[j * 2 + 1] );
                ch2 = (char) ( ch2 & 0x0FF );
                idObj.IN[j + 1] = (char) ( ch1 | ch2 );
                }
            //Operacao Xor entre o IV de trabalho e o buffer temp
            for ( j = 1; j <= 4; j++ )
                idObj.IN[j] = (char) ( VIAux[j] ^ idObj.IN[j] );
            //cifra o bloco operado pelo Xor
            idObj.cip( idObj.Z );
            //salva o bloco cifrado, agora constitui o iniciador do proximo bloco
            for ( k = 1; k <= 4; k++ )
                VIAux[k] = idObj.OUT[k];

            for ( k = 1; k <= 4; k++ )
                {
                criptografado[posicao] = (byte) ( idObj.OUT[k] >> 8 );
                criptografado[posicao + 1] = (byte) ( idObj.OUT[k] & 0x0FF );
                posicao += 2;
                }
            inicio += 8;
            }
        return criptografado;
        }

    /**
       * 00-01 qtd de bytes que não estão preenchidos em um bloco de 64bits.
       * 02-03 qtd de blocos de 64 bits
       * 04-   mensagem criptografada
       *
       **/
    public byte[] decripta( byte criptografado[] )
        {
        char VIAux[] = new char[5];

        byte temp[] = new byte[8];
        // obtem o numero físicio de bytes na mensagem criptografada
        int tamanho = criptografado.length;
        //obtem o tamanho minimo original da mensagem.
        int tam = criptografado.length;
        int inicio = 0;
        int posicao = 0;
        //obtem o tamanho da mensagem
        byte mensagem[] = new byte[tamanho];
        // inicio começa no primeiro byte da 
        // mensagem. e o final é no ultimo byte para definir o ultimo bloco
        // decifra bloco a bloco e salva no buffer 
        int fim = tamanho - 1;
        //decifra e armazena o texto no buffer

        while ( inicio <= fim )
            {
            byte fill = (byte) ( ( criptografado[inicio] << 8 ) | ( criptografado[inicio + 1] & 0xFF ) );
            char nrBlocos = (char) ( ( criptografado[inicio + 2] << 8 ) | ( criptografado[inicio + 3] & 0xFF ) );
            tam = tam - 4 - fill;
            inicio += 4;
            //define um VI no bloco
            for ( int k = 1; k <= 4; k++ )
                VIAux[k] = VI[k];

            //executa a decriptografia para todos os blocos físicos.
            for ( int j = 1; j <= nrBlocos; j++ )
                {
                //copia o bloco criptografado em uma memória temporária.
                for ( int k = 0; k < 8; k++ )
                    temp[k] = criptografado[inicio + k];
                //converte em char's.
                for ( int k = 0; k < 4; k++ )
                    {
                    char ch1 = (char) ( temp[k * 2] );
                    ch1 = (char) ( ch1 << 8 );
                    char ch2 = ( (char) temp[k * 2 + 1] );
                    ch2 = (char) ( ch2 & 0xFF );
                    idObj.IN[k + 1] = (char) ( ch1 | ch2 );
                    }
                idObj.cip( idObj.Z );
                // realiza a operação XOR entre o bloco cifrado e
                // o bloco de trabalho anterior.
                for ( int k = 1; k <= 4; k++ )
                    idObj.OUT[k] = (char) ( VIAux[k] ^ idObj.OUT[k] );
                // salva o bloco original agora constitui 
                // o inicilizador de trabalho do proximo bloco
                for ( int k = 1; k <= 4; k++ )
                    VIAux[k] = idObj.IN[k];
                //para a mensagem completa copia o bloco contendo todos os dados
                byte quantos = 8;
                //para a mensagem que não contém tododos os dados em um bloco fisico
                // calcula o numero de bytes que devem ser alocados na variavel mensagem.
                if ( nrBlocos == j )
                    quantos = (byte) ( 8 - fill );
                //copia o bloco decriptografado para o buffer.
                for ( int k = 0; k < 4; k++ )
                    {
                    temp[k * 2] = (byte) ( idObj.OUT[k + 1] >> 8 );
                    temp[k * 2 + 1] = (byte) ( idObj.OUT[k + 1] & 0xFF );
                    }
                // copia do buffer temporario para o buffer mensagem.
                for ( int k = 0; k < quantos; k++ )
                    {
                    mensagem[posicao] = temp[k];
                    posicao++;
                    }
                inicio += 8;
                }
            }
        //retorna a mensagem decriptografada
        byte msgDecript[] = new byte[tam];
        for ( int j = 0; j < tam; j++ )
            msgDecript[j] = mensagem[j];
        return msgDecript;
        }

    /**
       *Faz a criptografia de um arquivo com o modo de operação CBC - IDEA (64bit);
       *o primeiro bloco gravado é o texto fixo "BBCRIPTO" cifrado.
       * Retorna os dados de controle (30 bytes):
       * 0-15  chave de criptografia (chaveCif)
       * 16-23 iniciador de trabalho (VI)
       * 24-25 quantos bytes de preenchimento tem o ultimo bloco
       * 26-29 quantidade de blocos gravados no arquivo, incluindo o bloco inicial
       **/
    public byte[] criptArq( FileInputStream arqNormal, FileOutputStream arqCripto, ProgressoListener pListener )
        throws IOException
        {
        byte temp[] = new byte[2];
        byte controle[] = new byte[30];
        byte cripto[] = new byte[8];
        char VIAux[] = new char[5];

        String textoFixo = "BBCRIPTO";
        int tamanho;
        //define o tamanho do arquivo
        byte tamFinal[] = new byte[4];
        int j;
        int blockSize = 4096;
        BufferedInputStream bf = new BufferedInputStream( arqNormal, blockSize );
        BufferedOutputStream bo = new BufferedOutputStream( arqCripto, blockSize );
        //inicializa as variaveis.
        int vlrAtual = 0;
        long tamF;
        tamF = arqNormal.available();
        pListener.setValorInicial( 0 );
        pListener.setValorFinal( (int) tamF );

        //calcula o preenchimento e o numero de blocos
        temp[0] = 0;
        temp[1] = (byte) ( tamF % 8 );
        if ( temp[1] != 0 )
            {
            temp[1] = (byte) ( 8 - temp[1] );
            tamanho = (int) ( ( tamF / 8 ) + 1 );
            }
        else
            tamanho = (int) ( tamF / 8 );
        tamanho++;
        tamFinal[0] = (byte) ( ( tamanho >> 24 ) & 0xFF );
        tamFinal[1] = (byte) ( ( tamanho >> 16 ) & 0xFF );
        tamFinal[2] = (byte) ( ( tamanho >> 8 ) & 0xFF );
        tamFinal[3] = (byte) ( tamanho & 0xFF );
        //obtem o VI inicial
        for ( j = 1; j <= 4; j++ )
            VIAux[j] = VI[j];
        //copia a chave de trabalho para o buffer de saida
        for ( j = 0; j < 8; j++ )
            {
            char c = chaveCif.charAt( j );
            controle[j * 2] = (byte) ( ( c >> 8 ) & 0xFF );
            controle[j * 2 + 1] = (byte) ( c & 0xFF );
            }
        //copia o VI para o buffer de saida.
        int inicio = 16;
        for ( j = 0; j < 4; j++ )
            {
            char c = VIAux[j + 1];
            controle[inicio + j * 2] = (byte) ( ( c >> 8 ) & 0xFF );
            controle[inicio + j * 2 + 1] = (byte) ( c & 0xFF );
            }
        inicio += 8;
        //copia os bytes de controle
        controle[inicio] = temp[0];
        controle[inicio + 1] = temp[1];
        inicio += 2;
        //copia o tamanho da mensagem
        for ( j = 0; j < 4; j++ )
            controle[inicio + j] = tamFinal[j];
        // obtem os bytes do texto fixo, primeiro bloco a ser gravado.
        byte bloco[] = textoFixo.getBytes();
        int tam = 8;

        while ( tam > 0 )
            {
            pListener.setValorAtual( vlrAtual );
            //monta o bloco de 64 bits a ser cifrado
            for ( j = 0; j < 4; j++ )
                {
                char ch1 = (char) ( bloco[j * 2] );
                ch1 = (char) ( ch1 << 8 );
                char ch2 = ( (char) bloco[j * 2 + 1] );
                ch2 = (char) ( ch2 & 0x0FF );
                idObj.IN[j + 1] = (char) ( ch1 | ch2 );
                }
            //operacao Xor entre criptografia anterior e bloco atual.
            for ( j = 1; j <= 4; j++ )
                idObj.IN[j] = (char) ( idObj.IN[j] ^ VIAux[j] );
            //criptografa o bloco
            idObj.cip( idObj.Z );
            //armazena VIAux para o proximo bloco
            for ( j = 1; j <= 4; j++ )
                VIAux[j] = idObj.OUT[j];
            //armazena o bloco criptografado em um buffer.
            for ( j = 0; j < 4; j++ )
                {
                cripto[j * 2] = (byte) ( idObj.OUT[j + 1] >> 8 );
                cripto[j * 2 + 1] = (byte) ( idObj.OUT[j + 1] & 0x0FF );
                }
            bo.write( cripto, 0, 8 );
            tam = bf.read( bloco, 0, 8 );
            vlrAtual += tam;
            }
        bo.flush();
        bo.close();
        bf.close();
        //retorna os dados de controle
        return controle;
        }

    /**
     * Decripta o arquivo criptografado com o modo CBC - IDEA e grava o arquivo original.
     * chave      chave de criptografia (8 caracteres)
     * VI         iniciador do CBC-IDEA (4 caracteres)
     * ultimoByte bytes de preenchimento do ultimo bloco
     * numBlocos  numero de blocos de 64bits, incluindo o bloco inicial
     * Retorna -1 se o primeiro bloco nao for o texto fixo e 0 em caso de sucesso.
     **/
    public int decriptArq( String chave, String VI, byte ultimoByte, int numBlocos, FileInputStream arqCripto, FileOutputStream arqDecript, ProgressoListener pListener )
        throws IOException
        {
        char VIAux[] = new char[5];
        byte criptografado[] = new byte[8];
        byte decriptografado[] = new byte[8];
        int j;
        boolean validacao = false;
        int blockSize = 4096;
        //Associa os buffers para leitura/gravacao.
        BufferedInputStream bf = new BufferedInputStream( arqCripto, blockSize );
        BufferedOutputStream bo = new BufferedOutputStream( arqDecript, blockSize );
        // a chave é formada por 8 caracteres
        idObj.chave( chave );
        int cont = 0;
        pListener.setValorInicial( 0 );
        pListener.setValorFinal( numBlocos * 8 );
        //converte o Vi para char's.
        for ( j = 1; j < 5; j++ )
            VIAux[j] = VI.charAt( j - 1 );
        //lê o primeiro bloco
        cont += bf.read( criptografado, 0, 8 );
        pListener.setValorAtual( cont );
        while ( numBlocos > 0 )
            {
            //define o numero de blocos que devera'ser lido
            numBlocos--;
            for ( j = 0; j < 4; j++ )
                {
                char ch1 = (char) ( criptografado[j * 2] );
                ch1 = (char) ( ch1 << 8 );
                char ch2 = ( (char) criptografado[j * 2 + 1] );
                ch2 = (char) ( ch2 & 0x0FF );
                idObj.IN[j + 1] = (char) ( ch1 | ch2 );
                }
            //decifra
            idObj.cip( idObj.Z );
            //realiza o Xor entre a criptografia anterior e a atual
            for ( j = 1; j <= 4; j++ )
                idObj.OUT[j] = (char) ( VIAux[j] ^ idObj.OUT[j] );
            // salva a criptografia atual no CBC - IDEA para ser o iniciador do proximo
            for ( j = 1; j <= 4; j++ )
                VIAux[j] = idObj.IN[j];
            // converte a saida para byte's
            for ( j = 0; j < 4; j++ )
                {
                decriptografado[j * 2] = (byte) ( idObj.OUT[j + 1] >> 8 );
                decriptografado[j * 2 + 1] = (byte) ( idObj.OUT[j + 1] & 0x0FF );
                }
            cont += bf.read( criptografado, 0, 8 );
            pListener.setValorAtual( cont );
            if ( !validacao )
                {
                validacao = true;
                if ( decriptografado[0] == (byte) 0xC2 && decriptografado[1] == (byte) 0xC2 && decriptografado[2] == (byte) 0xC3 && decriptografado[3] == (byte) 0xD9 && decriptografado[4] == (byte) 0xC9 && decriptografado[5] == (byte) 0xD7 && decriptografado[6] == (byte) 0xE3 && decriptografado[7] == (byte) 0xD6 )
                    {

                    continue;
                    }
                else
                    {
                    //restaura a chave de trabalho da sessao
                    idObj.chave( chaveCif );
                    return -1;
                    }

                }
            else
                {
                if ( numBlocos > 0 )
                    bo.write( decriptografado, 0, 8 );
                else
                    bo.write( decriptografado, 0, 8 - ultimoByte );
                }
            }

        bo.flush();
        bo.close();
        bf.close();
        //restaura a chave de trabalho da sessao
        idObj.chave( chaveCif );
        //retorna sucesso da operacao.
        return 0;
        }
    }
