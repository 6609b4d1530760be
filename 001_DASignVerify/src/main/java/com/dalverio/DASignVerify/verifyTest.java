/*
 * Multithreaded timing benchmark for signature verification. main reads a thread count and a
 * per-thread loop count from standard input and loads the test files into shared static 2000-byte
 * buffers. It then starts the threads and joins them all before reporting elapsed time and
 * verifications per second, and finally calls DaSignVerify.DaEnd. Each thread's run repeats
 * DA_VerifyAll on the plain data, signature and user certificate. The buffers are filled before
 * any thread starts, and the threads only read them.
 */
package com.dalverio.DASignVerify;

import java.io.FileInputStream;
import java.util.Arrays;

public class verifyTest implements Runnable{
   /**
    * Each buffer holds at most 2000 bytes; the matching length field records how many bytes a
    * single read returned.
    */
   public static    byte[] readData = new byte[2000],
                     signData = new byte[2000],
                     plainData = new byte[2000],
                     caCertData = new byte[2000],
                     crlCertData=new byte[2000];
   public static    int userCertLen,
                    signDatatLen,
                    plainDataLen,
                    caCertDatatLen,
                    crlCertDataLen;
   public static String  aa,bb,cc;
   public static int loop, threadNum;
   static long totalTime = 0L;
   public void run() {
       int rv=0;
       // the files as read, cut to their lengths once, so that the loop times verifications only
       byte[] plain = Arrays.copyOf(plainData, plainDataLen), sign = Arrays.copyOf(signData, signDatatLen), cert = Arrays.copyOf(readData, userCertLen);
       for(int i=0;i<loop;i++){
          try{
              // A fresh DaSignVerify is built for each iteration; a nonzero code or an exception
              // is printed and the loop carries on.
              rv = new DaSignVerify().DA_VerifyAll(plain, sign, cert);
              if(rv!=0){
                 System.out.println(" Verify Error"+rv);
              }
          }catch(Exception e){
              System.out.println(e.getMessage());
          }
       }
   }
   
   
   
    public static void main(String [] args){
        String []signAlg={"SHA1","MD5","MD2"};
        //================读文件==============
        int k = 0;
        try{
            byte []inchar = new byte[10];
            System.out.println("输入线程数：");
            // At most 10 bytes of console input are read and trimmed; non-numeric input throws and
            // ends main through the outer catch.
            int n = System.in.read(inchar,0,10);
            threadNum = Integer.parseInt(new String(inchar,0,n).trim());
            System.out.println("输入线程数："+threadNum);
          
            System.out.println("输入每个线程的循环次数：");
            n = System.in.read(inchar,0,10);
            loop = Integer.parseInt(new String(inchar,0,n).trim());
            System.out.println("输入每个线程的循环次数："+loop);
            FileInputStream  conf=new FileInputStream("D:/certForTest/sign.cer");
            userCertLen=conf.read(readData);
            conf.close();
            aa=new String(readData);
            
            conf=new FileInputStream("D:/certForTest/signData");
            signDatatLen=conf.read(signData);
            conf.close();
            bb=new String(signData);
            
            conf=new FileInputStream("D:/certForTest/plainData");
            plainDataLen=conf.read(plainData);
            conf.close();
                        
            conf=new FileInputStream("D:/certForTest/cert.cer");
            caCertDatatLen=conf.read(caCertData);
            conf.close();
            
            conf=new FileInputStream("D:/certForTest/cert.crl");
            crlCertDataLen=conf.read(crlCertData);
            conf.close();

           int rv=0;
             if(rv!=0)
                System.out.println( " Init Error");
             System.out.println(" Init end");

         
          // The array has room for 150 threads, so threadNum must not exceed 150.
          Thread t[]=new Thread[150];
          
          long time1=System.currentTimeMillis(); 
          
          for(int i=0;i<threadNum;i++)
          { 
             verifyTest r=new verifyTest();
             t[i]= new  Thread(r);
             t[i].start();
           }
          //等待线程执行完毕
           for(int i=0;i<threadNum;i++){
             t[i].join();//等待线程执行完成才执行主线程，否则主线程立即结束，其他线程继续执行直到完毕，但这个过程耗时不能计时
           } 
  
          
          long time2=System.currentTimeMillis();
          // Rate is loop * threadNum * 1000 / elapsed ms, in long arithmetic. Example: 100 loops, 10
          // threads and 2000 ms give 500 per second. An elapsed time of 0 ms counts as 1 ms.
          System.out.println("验证所用的时间为："+(time2-time1)+" 每秒为："+(1000L*loop*threadNum)/Math.max(time2-time1, 1)+"次");

             // Called only after every thread has joined.
             rv = DaSignVerify.DaEnd();
             if (rv != 0)
                System.out.println( " End Error");
       }catch(Exception eeee){
          System.out.println("fail！");
          eeee.printStackTrace();
       }
  }  
}
