package com.evviren.nyarchives.data.contrarian.style
