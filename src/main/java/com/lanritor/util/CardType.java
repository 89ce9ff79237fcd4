package com.lanritor.util;

/**
 * Card type codes run from 0x0A to 0x1A with no gaps. PLUS sits out of order at 0x13, between
 * FM1208 and D41.
 */
public interface CardType {

     /**UltraLight card*/
     int ULTRALIGHT=0x0A;
     /**NTAG203 card*/
     int NTAG203=0x0B;
     /**NTAG21X card*/
     int NTAG21X=0x0C;
     /**NTAG213 card*/
     int NTAG213=0x0D;
     /**NTAG215 card*/
     int NTAG215=0x0E;
     /**NTAG216 card*/
     int NTAG216=0x0F;
     /**S50 card*/
     int S50=0x10;
     /**S70 card*/
     int S70=0x11;
     /**FM1208 card*/
     int FM1208=0x12;
     /**D41 card*/
     int D41=0x14;
     /**Plus card*/
     int PLUS=0x13;
     /**Identificate card*/
     int IDENTIFICATE=0x15;
     /**UHF card*/
     int UHF=0x16;
     /**Icode2 card*/
     int ICODE2=0x17;
     /**SRI512 card*/
     int SRI512=0x18;
     /**LF4100 card*/
     int LF4100=0x19;
     /**Unknown card.*/
     int UNKNOWN_CARD=0x1A;
}
