/*
 * Parses a length string ending in "px" or "pt", or with no suffix, into a number and a unit, and
 * converts it to pixels at 96 dpi. Text that is not a float once the suffix is removed makes the
 * constructor throw NumberFormatException.
 */
package com.evviren.nyarchives.utils

 class Measurement (unitString:String){

    val unitString=unitString
     private val dpi : Double = 96.0
     private var value : Float
     private var unit : String = "px"

     /**
      * "12pt" becomes value 12 with unit pt, while "12" keeps the default unit px.
      */
     init {
         if(unitString.endsWith("px")){
             unit = "px"
             value=unitString.removeSuffix(unit).trim()
                 .toFloat()
         }
         else if(unitString.endsWith("pt")){
             unit="pt"
             value=unitString.removeSuffix(unit).trim()
                 .toFloat()

         }
         else{
             value=unitString.trim().toFloat()
         }
     }


     /**
      * "12pt" gives 12 * 4 / 3 = 16 pixels.
      */
     fun calculatedValue():Float{
         if(this.unit!="px")
         {
             // Points to pixels at 96 dpi (96 / 72)
             return value * 4f / 3f
         }
         else {
             return value
         }
     }
}
