import br.com.bb.hob.cripto.HOBCripto;
import br.com.bb.util.ProgressoListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

/**
 * Exemplo de uso da biblioteca como um terminal a usa.
 * Uso, na raiz do projeto depois do build: java -cp target/classes examples/Exemplo.java <senha> <arquivo>
 * A senha deve ter ao menos 8 caracteres; o arquivo cifrado e' gravado em <arquivo>.cri
 **/
public class Exemplo
    {
    public static void main( String args[] ) throws Exception
        {
        // o numero aleatorio de 16 bytes da sessao viria do servidor
        byte nrAleatorio[] = new byte[16];
        new SecureRandom().nextBytes( nrAleatorio );
        HOBCripto cripto = new HOBCripto( args[0], nrAleatorio );

        byte mensagem[] = cripto.cripta( "Mensagem do terminal para o servidor".getBytes( "UTF-8" ) );
        System.out.println( "mensagem cifrada: " + hex( mensagem ) );

        ProgressoListener progresso = new ProgressoListener()
            {
            public void setValorInicial( int valor )
                {
                System.out.println( "valor inicial: " + valor );
                }

            public void setValorFinal( int valor )
                {
                System.out.println( "valor final: " + valor );
                }

            public void setValorAtual( int valor )
                {
                System.out.println( "valor atual: " + valor );
                }
            };
        byte controle[] = cripto.criptArq( new FileInputStream( args[1] ), new FileOutputStream( args[1] + ".cri" ), progresso );
        System.out.println( "dados de controle: " + hex( controle ) );
        }

    static String hex( byte dados[] )
        {
        StringBuilder sb = new StringBuilder();
        for ( byte b : dados )
            sb.append( String.format( "%02X", b ) );
        return sb.toString();
        }
    }
