package com.evviren.nyarchives.data
