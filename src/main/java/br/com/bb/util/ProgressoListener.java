package br.com.bb.util;

/**
 * Recebe o progresso da criptografia de um arquivo (criptArq e decriptArq de HOBCripto).
 * Quem usa a biblioteca (a janela do terminal com a barra de progresso) fornece a implementacao.
 **/
public interface ProgressoListener
    {
    void setValorInicial( int valor );

    void setValorFinal( int valor );

    void setValorAtual( int valor );
    }
