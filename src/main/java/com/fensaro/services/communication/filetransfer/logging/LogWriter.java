/*
 * A PrintWriter that appends to <base>.log and rolls that file once it reaches a size limit. After
 * each println the file length is checked. At the limit, the numbered zip archives are shifted up
 * one index and the writer is closed. The file is then renamed to <base>_log.tmp, and a fresh
 * <base>.log becomes the output. A daemon ThreadCompressaoLog, woken with notifyAll, zips the .tmp
 * file into archive index 0 and deletes it afterwards. The file name, the archive count and the
 * padding are static, so every instance shares them.
 */
package com.fensaro.services.communication.filetransfer.logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogWriter extends PrintWriter 
{
	private static final String EXTENSAO_LOG = ".log";
	private static final String EXTENSAO_ZIP = ".zip";
	private static final String EXTENSAO_TMP = ".tmp";
	private static final String SUFIXO=  "_log";
	
	/**
	 * Current log file; set by abrirArquivoDeLog and read by the size check and by
	 * comprimirLogPrincipal.
	 */
	private static File arqPrincipal = null; 
	private static String nomeArqLog = null;
	
	/**
	 * Size in bytes at which the log rolls; a value of 0 or less turns rolling off.
	 */
	private long tamMaxLog = 0;
	private static int maxArqRolados = 0;
	/**
	 * Zeros whose count is the number of decimal digits in maxArqRolados, used to pad archive
	 * indices; e.g. 100 gives "000".
	 */
	private static String digitosZero = "";
	
	private ThreadCompressaoLog thdCompressao;
	
	/**
	 * Worker holding at most one pending file in origem, together with its timestamp; both fields
	 * are guarded by this thread object's monitor.
	 */
	static class ThreadCompressaoLog extends Thread
	{
		private File origem;
		private Date dataOrigem;
		private SimpleDateFormat sdf;
		
		public ThreadCompressaoLog()
		{
			origem = null;
			dataOrigem = null;
			sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			
			// A .tmp file that exists at startup is queued here, so run() zips it before anything
			// else.
			File tmpArq = new File(nomeArqLog + SUFIXO + EXTENSAO_TMP);
			if(tmpArq.exists())
			{
				// Archive index 0 is removed first because the leftover file is zipped into it.
				File destino = obterArquivoIndice(0);
				try
				{ 
					destino.delete(); 
					
				}
				catch(Exception ex)
				{ }
				
				origem = tmpArq;
				
				try
				{
					dataOrigem = new Date(origem.lastModified());
				}
				catch(Throwable t)
				{
					dataOrigem = new Date();
				}
			}
		}
		
		/**
		 * Called by rolarArquivos after the writer is closed. It moves the main log to the .tmp
		 * name, records its modification time for the zip entry name and wakes run(). It waits for
		 * the monitor while a zip is in progress.
		 */
		public void comprimirLogPrincipal()
		{
			synchronized(this)
			{
				File tmpArq = new File(nomeArqLog + SUFIXO + EXTENSAO_TMP);
				
				try
				{ 
					tmpArq.delete();
				}
				catch(Exception ex)
				{ }
				
				try
				{
					arqPrincipal.renameTo(tmpArq);
				}
				catch(Exception ex)
				{ }
				
				origem = tmpArq;
				
				try
				{
					dataOrigem = new Date(origem.lastModified());
				}
				catch(Throwable t)
				{
					dataOrigem = new Date();
				}
				
				// run() releases the monitor only inside wait(), so this wakes it to zip the newly
				// queued file.
				notifyAll();
			}
		}
		
		/**
		 * Left-pads a non-negative valor with zeros to qtdDigitos digits; e.g. (7, 3) gives "007",
		 * and higher digits beyond qtdDigitos are dropped.
		 */
		String formataInt(int valor, int qtdDigitos)
		{
			byte[] b = new byte[qtdDigitos];
			
			for(int i = qtdDigitos-1; i >= 0; i--)
			{
				b[i] = (byte)( (valor % 10) + '0');
				valor /= 10;
			}
			
			return new String(b);
		}
		
    	public void run()
    	{
    		synchronized(this)
    		{
    			while(true)
    			{
    				if(origem != null)
    				{
    					
    					String data = sdf.format(dataOrigem);
    					// For base "app" this gives an entry named app_log_<yyyyMMdd_HHmmss>.log,
    					// taking its time from dataOrigem.
    					String nomeNoZip = LogWriter.nomeArqLog + LogWriter.SUFIXO + "_" + data + LogWriter.EXTENSAO_LOG;
    					File destino = obterArquivoIndice(0);
    					zipFile(origem, nomeNoZip, destino);
    					origem = null;
    				}
    				
    				try
    				{
    					// wait() releases the monitor so comprimirLogPrincipal can queue the next
    					// file; after any wakeup the loop rechecks origem.
    					wait();
    				}
    				catch(Exception e)
    				{
    				}
    			}
    		}
    	}
    	
    	/**
    	 * Writes origem as the single entry nomeNoZip of a new zip at destino, replacing any
    	 * existing file. Origem is deleted only when no exception occurred, so a failed
    	 * compression leaves the .tmp on disk.
    	 */
    	private synchronized void zipFile(File origem, String nomeNoZip, File destino)
    	{
    		BufferedInputStream bis = null;
        	ZipOutputStream out = null;
        	Exception erro = null;
        	
    		try
    		{
    			FileInputStream fi = new FileInputStream(origem);
    			bis = new BufferedInputStream(fi);
    			
    			FileOutputStream fo = new FileOutputStream(destino);
    			BufferedOutputStream bos = new BufferedOutputStream(fo);
    			
    			out =	new ZipOutputStream(bos);
    			byte[] buffer = new byte[10240];
    			int count;
    			ZipEntry entry = new ZipEntry(nomeNoZip);
    			out.putNextEntry(entry);
    			while ((count = bis.read(buffer, 0, buffer.length)) != -1) 
    			{
    				out.write(buffer, 0, count);
    			}
    		}
    		catch(Exception e)
    		{
    			System.out.println("LogWriter -> erro comprimindo log!");
    			erro = e;
    		}
			finally
			{
				try{if(bis != null) bis.close();} catch(Exception ex) {}
				// Closing the ZipOutputStream finishes the entry and the archive and closes the
				// file stream beneath it.
				try{if(out != null) out.close();} catch(Exception ex) {}
				
				if(erro == null)
					try{origem.delete();} catch(Exception ex) {}
			}
    	}
	}
	
	/**
	 * The super call runs the static abrirArquivoDeLog before any field is set; autoflush is on,
	 * so each println flushes.
	 */
	public LogWriter (String arqLog, long tamMaxLog, int maxArq ) throws Exception 
	{
		super(abrirArquivoDeLog(arqLog), true);
		
		// These are static fields, so each new instance replaces the name and archive count used
		// by all of them.
		this.nomeArqLog = arqLog;		
		this.tamMaxLog = tamMaxLog;
		this.maxArqRolados = maxArq;
		
		digitosZero = "";
		// Adds one zero per decimal digit of maxArq; e.g. 100 gives "000", so the archive indices
		// run from 000 to 099.
		while(maxArq > 0)
		{
			digitosZero = digitosZero + '0';
			maxArq /= 10;
		}
		
		// The thread is built only after nomeArqLog and digitosZero are set, because its
		// constructor uses them to find a leftover .tmp file.
		thdCompressao = new ThreadCompressaoLog() ;
		thdCompressao.setDaemon(true);
		thdCompressao.start(); 
	}
	

	public synchronized void flush()
	{
		super.flush();		
	}	

	
	/**
	 * Every typed println here ends in this method, so the roll check runs once per line; any
	 * exception from that check is discarded and logging goes on.
	 */
	public synchronized void println()
	{
		super.println();
		try
		{
			verificarRolagem();
		}
		catch(Exception ex)
		{
		}
	}

	public synchronized void println(boolean b)
	{
		print(b);
		println();	
	}
	
	public synchronized void println(char c)
	{
		print(c);
		println();	
	}

	public synchronized void println(char[] s)
	{
		print(s);
		println();
	}
	
	public synchronized void println(double d)
	{
		print(d);
		println();
	}

	public synchronized void println(float f)
	{
		print(f);
		println();
	}	
	
	public synchronized void println(int i)
	{
		print(i);
		println();	
	}
	
	public synchronized void println(long l)
	{
		super.print(l);
		println();		
	}
	
	
	public synchronized void println(short s)
	{
		super.print(s);
		println();	
	}

	public synchronized void println(String s)
	{
		super.print(s);
		println();
	}
	
	public synchronized void println(Object o)
	{
		super.print(o);
		println();
	}
	
	/**
	 * Rolls only when both a size limit and an archive count are set; e.g. with 10485760 a line
	 * that brings the file to 10485790 bytes triggers a roll. Assigning the inherited out field
	 * sends later output to the new file.
	 */
	private synchronized void verificarRolagem() throws Exception
	{
		if(tamMaxLog > 0 && maxArqRolados > 0)
		{		
			long tamanhoAtual = arqPrincipal.length();
			if (tamanhoAtual >= tamMaxLog)
			{
				out = rolarArquivos();
			}
		}
	}

	/**
	 * Opens <base>.log in append mode and records it in arqPrincipal; an IOException is rethrown
	 * with the file path in its message.
	 */
	private static Writer abrirArquivoDeLog(String nomeBaseArq) throws Exception
	{
		arqPrincipal = new File(nomeBaseArq + EXTENSAO_LOG);
		FileWriter result = null;
		try
		{
			result = new FileWriter(arqPrincipal, true);
		}
		catch(IOException ex)
		{			
			throw new Exception("Erro abrindo arquivo " + arqPrincipal.getPath(), ex);
		}
		
		return result;
	}
	/**
	 * Example with maxArqRolados 3 and padding "0": _log2.zip is deleted, 1 is renamed to 2 and 0
	 * to 1, which frees index 0 for the compression thread.
	 */
	private synchronized Writer rolarArquivos() throws Exception
	{
		// With a count of 1 nothing is shifted, and index 0 is simply overwritten by the next
		// compression.
		if(maxArqRolados > 1)
		{
			File origem = obterArquivoIndice(maxArqRolados-1);
			try
			{ 
				origem.delete(); 
				
			}
			catch(Exception ex)
			{ }
		}
				
		if(maxArqRolados > 1)
		{
			for(int i = maxArqRolados-2; i >= 0; i--)
			{
				File origem = obterArquivoIndice(i);
				File destino = obterArquivoIndice(i+1);
				try
				{
					origem.renameTo(destino);
					
				}
				catch(Exception ex)
				{ }
			}
		}
		
		// The file is flushed and closed before comprimirLogPrincipal renames it, so all buffered
		// text is in it.
		flush();
		close();
		
		thdCompressao.comprimirLogPrincipal();
		
		return abrirArquivoDeLog(nomeArqLog);
	}
	
	/**
	 * Pads indice by prefixing the zeros and keeping the tail; e.g. "000"+7 gives "0007", then
	 * "007", which yields <base>_log007.zip.
	 */
	private static File obterArquivoIndice(int indice)
	{
		String strIndice = digitosZero + indice;
		strIndice = strIndice.substring(strIndice.length() - digitosZero.length());
		return new File(nomeArqLog + SUFIXO + strIndice + EXTENSAO_ZIP);
	}
}
